/*
 * Supplies AiCoachRepository instances to the Dagger graph. The constructor and create() only
 * store the three providers without resolving them. get() then asks each provider for a value and
 * hands the results to newInstance, which calls the repository constructor.
 */
package org.bravorix.android.features.aicoach.data;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.bravorix.android.core.database.dao.AiCacheDao;
import org.bravorix.android.core.network.ApiService;
import org.bravorix.android.core.network.SseClient;

public final class AiCoachRepository_Factory implements Factory<AiCoachRepository> {
  private final Provider<ApiService> apiProvider;

  private final Provider<SseClient> sseClientProvider;

  private final Provider<AiCacheDao> aiCacheDaoProvider;

  public AiCoachRepository_Factory(Provider<ApiService> apiProvider,
      Provider<SseClient> sseClientProvider, Provider<AiCacheDao> aiCacheDaoProvider) {
    this.apiProvider = apiProvider;
    this.sseClientProvider = sseClientProvider;
    this.aiCacheDaoProvider = aiCacheDaoProvider;
  }

  @Override
  public AiCoachRepository get() {
    // Each call resolves all three providers again, so whether repositories share an ApiService,
    // SseClient or AiCacheDao depends on how those providers are scoped.
    return newInstance(apiProvider.get(), sseClientProvider.get(), aiCacheDaoProvider.get());
  }

  public static AiCoachRepository_Factory create(Provider<ApiService> apiProvider,
      Provider<SseClient> sseClientProvider, Provider<AiCacheDao> aiCacheDaoProvider) {
    return new AiCoachRepository_Factory(apiProvider, sseClientProvider, aiCacheDaoProvider);
  }

  public static AiCoachRepository newInstance(ApiService api, SseClient sseClient,
      AiCacheDao aiCacheDao) {
    return new AiCoachRepository(api, sseClient, aiCacheDao);
  }
}
