/*
 * Builds MessengerRepository instances for Dagger. get() draws an ApiService from the stored
 * provider on each call and hands it to newInstance, which calls the constructor directly. Callers
 * holding a plain ApiService can use newInstance to build a repository without a provider.
 */
package org.bravorix.android.features.messenger.data;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.bravorix.android.core.network.ApiService;

public final class MessengerRepository_Factory implements Factory<MessengerRepository> {
  private final Provider<ApiService> apiProvider;

  public MessengerRepository_Factory(Provider<ApiService> apiProvider) {
    this.apiProvider = apiProvider;
  }

  @Override
  public MessengerRepository get() {
    return newInstance(apiProvider.get());
  }

  public static MessengerRepository_Factory create(Provider<ApiService> apiProvider) {
    return new MessengerRepository_Factory(apiProvider);
  }

  public static MessengerRepository newInstance(ApiService api) {
    return new MessengerRepository(api);
  }
}
