/*
 * Builds AuthRepository objects from four dependencies: an API service, a token manager, a user
 * DAO and an AI cache DAO. get resolves each provider in that order on every call and passes the
 * results to newInstance, so every call constructs a new repository. create only stores the
 * providers.
 */
package org.bravorix.android.features.auth.data;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.bravorix.android.core.database.dao.AiCacheDao;
import org.bravorix.android.core.database.dao.UserDao;
import org.bravorix.android.core.network.ApiService;
import org.bravorix.android.core.network.TokenManager;

public final class AuthRepository_Factory implements Factory<AuthRepository> {
  private final Provider<ApiService> apiProvider;

  private final Provider<TokenManager> tokenManagerProvider;

  private final Provider<UserDao> userDaoProvider;

  private final Provider<AiCacheDao> aiCacheDaoProvider;

  /**
   * Stores the providers without calling them, so no dependency is created until get runs.
   */
  public AuthRepository_Factory(Provider<ApiService> apiProvider,
      Provider<TokenManager> tokenManagerProvider, Provider<UserDao> userDaoProvider,
      Provider<AiCacheDao> aiCacheDaoProvider) {
    this.apiProvider = apiProvider;
    this.tokenManagerProvider = tokenManagerProvider;
    this.userDaoProvider = userDaoProvider;
    this.aiCacheDaoProvider = aiCacheDaoProvider;
  }

  @Override
  public AuthRepository get() {
    // The providers resolve left to right. If one throws, the earlier ones have already been
    // resolved and no repository is built.
    return newInstance(apiProvider.get(), tokenManagerProvider.get(), userDaoProvider.get(), aiCacheDaoProvider.get());
  }

  public static AuthRepository_Factory create(Provider<ApiService> apiProvider,
      Provider<TokenManager> tokenManagerProvider, Provider<UserDao> userDaoProvider,
      Provider<AiCacheDao> aiCacheDaoProvider) {
    return new AuthRepository_Factory(apiProvider, tokenManagerProvider, userDaoProvider, aiCacheDaoProvider);
  }

  public static AuthRepository newInstance(ApiService api, TokenManager tokenManager,
      UserDao userDao, AiCacheDao aiCacheDao) {
    return new AuthRepository(api, tokenManager, userDao, aiCacheDao);
  }
}
