/*
 * Fills the api and tokenManager fields of an existing LocationTrackingService from two providers.
 * injectMembers asks each provider for a value and hands it to a static setter, and those setters
 * can also be called directly with ready values.
 */
package org.bravorix.android.core.service;

import dagger.MembersInjector;

import javax.inject.Provider;

import org.bravorix.android.core.network.ApiService;
import org.bravorix.android.core.network.TokenManager;

public final class LocationTrackingService_MembersInjector implements MembersInjector<LocationTrackingService> {
  private final Provider<ApiService> apiProvider;

  private final Provider<TokenManager> tokenManagerProvider;

  public LocationTrackingService_MembersInjector(Provider<ApiService> apiProvider,
      Provider<TokenManager> tokenManagerProvider) {
    this.apiProvider = apiProvider;
    this.tokenManagerProvider = tokenManagerProvider;
  }

  public static MembersInjector<LocationTrackingService> create(Provider<ApiService> apiProvider,
      Provider<TokenManager> tokenManagerProvider) {
    return new LocationTrackingService_MembersInjector(apiProvider, tokenManagerProvider);
  }

  @Override
  public void injectMembers(LocationTrackingService instance) {
    // Each provider is asked again on every call, so whether the same instance is reused depends
    // on how that provider is scoped.
    injectApi(instance, apiProvider.get());
    injectTokenManager(instance, tokenManagerProvider.get());
  }

  /**
   * Writes the field directly, so the field cannot be private, and the value is stored as given
   * without any check.
   */
  public static void injectApi(LocationTrackingService instance, ApiService api) {
    instance.api = api;
  }

  public static void injectTokenManager(LocationTrackingService instance,
      TokenManager tokenManager) {
    instance.tokenManager = tokenManager;
  }
}
