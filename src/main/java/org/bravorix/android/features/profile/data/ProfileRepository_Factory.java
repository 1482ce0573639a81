/*
 * Builds ProfileRepository instances for Dagger from an ApiService provider and a TokenManager
 * provider. Each get() reads both providers and passes the two values to newInstance, which calls
 * the constructor. create() builds the factory from the same two providers. Neither provider is
 * read until get() runs.
 */
package org.bravorix.android.features.profile.data;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.bravorix.android.core.network.ApiService;
import org.bravorix.android.core.network.TokenManager;

public final class ProfileRepository_Factory implements Factory<ProfileRepository> {
  private final Provider<ApiService> apiProvider;

  private final Provider<TokenManager> tokenManagerProvider;

  public ProfileRepository_Factory(Provider<ApiService> apiProvider,
      Provider<TokenManager> tokenManagerProvider) {
    this.apiProvider = apiProvider;
    this.tokenManagerProvider = tokenManagerProvider;
  }

  @Override
  public ProfileRepository get() {
    // Both providers are read on every call. Each repository therefore gets whatever instance its
    // provider's scoping yields at that moment, either a new one or a shared one.
    return newInstance(apiProvider.get(), tokenManagerProvider.get());
  }

  public static ProfileRepository_Factory create(Provider<ApiService> apiProvider,
      Provider<TokenManager> tokenManagerProvider) {
    return new ProfileRepository_Factory(apiProvider, tokenManagerProvider);
  }

  public static ProfileRepository newInstance(ApiService api, TokenManager tokenManager) {
    return new ProfileRepository(api, tokenManager);
  }
}
