/*
 * Builds SyncWorker instances by combining two values known only at run time, the app context and
 * the worker parameters, with three dependencies taken from providers. It implements no Factory
 * interface, and its get takes those two arguments. newInstance calls the constructor with all
 * five values in a fixed order.
 */
package org.bravorix.android.core.sync;

import android.content.Context;

import androidx.work.WorkerParameters;

import javax.inject.Provider;

import org.bravorix.android.core.database.dao.PendingOperationDao;
import org.bravorix.android.core.network.ApiService;
import org.bravorix.android.core.network.TokenManager;

public final class SyncWorker_Factory {
  private final Provider<PendingOperationDao> pendingOperationDaoProvider;

  private final Provider<ApiService> apiServiceProvider;

  private final Provider<TokenManager> tokenManagerProvider;

  /**
   * Keeps the three providers only; the run-time values come later through get.
   */
  public SyncWorker_Factory(Provider<PendingOperationDao> pendingOperationDaoProvider,
      Provider<ApiService> apiServiceProvider, Provider<TokenManager> tokenManagerProvider) {
    this.pendingOperationDaoProvider = pendingOperationDaoProvider;
    this.apiServiceProvider = apiServiceProvider;
    this.tokenManagerProvider = tokenManagerProvider;
  }

  /**
   * The caller supplies the context and params for each worker run, while the DAO, API service and
   * token manager are pulled from their providers on every call.
   */
  public SyncWorker get(Context appContext, WorkerParameters params) {
    return newInstance(appContext, params, pendingOperationDaoProvider.get(), apiServiceProvider.get(), tokenManagerProvider.get());
  }

  public static SyncWorker_Factory create(
      Provider<PendingOperationDao> pendingOperationDaoProvider,
      Provider<ApiService> apiServiceProvider, Provider<TokenManager> tokenManagerProvider) {
    return new SyncWorker_Factory(pendingOperationDaoProvider, apiServiceProvider, tokenManagerProvider);
  }

  /**
   * The parameter order matches SyncWorker's constructor: context, params, DAO, API service, token
   * manager.
   */
  public static SyncWorker newInstance(Context appContext, WorkerParameters params,
      PendingOperationDao pendingOperationDao, ApiService apiService,
      TokenManager tokenManager) {
    return new SyncWorker(appContext, params, pendingOperationDao, apiService, tokenManager);
  }
}
