/*
 * Supplies FeedRepository objects to Dagger, either through a factory instance that wraps an
 * ApiService provider or through the static newInstance, which takes an ApiService the caller
 * already holds.
 */
package org.bravorix.android.features.feed.data;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.bravorix.android.core.network.ApiService;

public final class FeedRepository_Factory implements Factory<FeedRepository> {
  private final Provider<ApiService> apiProvider;

  public FeedRepository_Factory(Provider<ApiService> apiProvider) {
    this.apiProvider = apiProvider;
  }

  @Override
  public FeedRepository get() {
    // Each call asks the provider again and builds a new repository, so any reuse of instances
    // comes from the provider passed in.
    return newInstance(apiProvider.get());
  }

  public static FeedRepository_Factory create(Provider<ApiService> apiProvider) {
    return new FeedRepository_Factory(apiProvider);
  }

  public static FeedRepository newInstance(ApiService api) {
    return new FeedRepository(api);
  }
}
