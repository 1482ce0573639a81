/*
 * Builds HealthConnectSyncService instances for Dagger. Each get call pulls a Context, a
 * HealthConnectService and an ApiService from three injected providers and passes them to the
 * service's constructor in that order.
 */
package org.bravorix.android.core.health;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.bravorix.android.core.network.ApiService;

public final class HealthConnectSyncService_Factory implements Factory<HealthConnectSyncService> {
  private final Provider<Context> contextProvider;

  private final Provider<HealthConnectService> healthConnectServiceProvider;

  private final Provider<ApiService> apiServiceProvider;

  /**
   * The three providers are stored as they are and not queried until get runs. Construction
   * therefore triggers no work in the dependencies.
   */
  public HealthConnectSyncService_Factory(Provider<Context> contextProvider,
      Provider<HealthConnectService> healthConnectServiceProvider,
      Provider<ApiService> apiServiceProvider) {
    this.contextProvider = contextProvider;
    this.healthConnectServiceProvider = healthConnectServiceProvider;
    this.apiServiceProvider = apiServiceProvider;
  }

  @Override
  public HealthConnectSyncService get() {
    // Arguments are evaluated from left to right: Context first, then HealthConnectService, then
    // ApiService. Every call builds a new HealthConnectSyncService.
    return newInstance(contextProvider.get(), healthConnectServiceProvider.get(), apiServiceProvider.get());
  }

  public static HealthConnectSyncService_Factory create(Provider<Context> contextProvider,
      Provider<HealthConnectService> healthConnectServiceProvider,
      Provider<ApiService> apiServiceProvider) {
    return new HealthConnectSyncService_Factory(contextProvider, healthConnectServiceProvider, apiServiceProvider);
  }

  /**
   * The parameter order here must match the HealthConnectSyncService constructor, because the
   * arguments are passed on positionally.
   */
  public static HealthConnectSyncService newInstance(Context context,
      HealthConnectService healthConnectService, ApiService apiService) {
    return new HealthConnectSyncService(context, healthConnectService, apiService);
  }
}
