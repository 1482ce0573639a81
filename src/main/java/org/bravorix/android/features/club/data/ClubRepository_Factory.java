/*
 * Supplies ClubRepository objects to Dagger, either through a factory instance that wraps an
 * ApiService provider or through the static newInstance, which takes an ApiService the caller
 * already holds.
 */
package org.bravorix.android.features.club.data;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.bravorix.android.core.network.ApiService;

public final class ClubRepository_Factory implements Factory<ClubRepository> {
  private final Provider<ApiService> apiProvider;

  public ClubRepository_Factory(Provider<ApiService> apiProvider) {
    this.apiProvider = apiProvider;
  }

  @Override
  public ClubRepository get() {
    // Each call asks the provider again and builds a new repository, so any reuse of instances
    // comes from the provider passed in.
    return newInstance(apiProvider.get());
  }

  public static ClubRepository_Factory create(Provider<ApiService> apiProvider) {
    return new ClubRepository_Factory(apiProvider);
  }

  public static ClubRepository newInstance(ApiService api) {
    return new ClubRepository(api);
  }
}
