/*
 * Builds AthleteRepository objects for Dagger by pulling an ApiService from the stored provider
 * each time get is called, so every call returns a new repository.
 */
package org.bravorix.android.features.athlete.data;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.bravorix.android.core.network.ApiService;

public final class AthleteRepository_Factory implements Factory<AthleteRepository> {
  private final Provider<ApiService> apiProvider;

  public AthleteRepository_Factory(Provider<ApiService> apiProvider) {
    this.apiProvider = apiProvider;
  }

  @Override
  public AthleteRepository get() {
    // The ApiService is resolved here rather than in the constructor, so nothing is created until
    // an instance is requested.
    return newInstance(apiProvider.get());
  }

  public static AthleteRepository_Factory create(Provider<ApiService> apiProvider) {
    return new AthleteRepository_Factory(apiProvider);
  }

  public static AthleteRepository newInstance(ApiService api) {
    return new AthleteRepository(api);
  }
}
