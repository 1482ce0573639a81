/*
 * Builds a LiveMapViewModel for Dagger. Each get() asks the stored provider for an ApiService and
 * passes it through newInstance to the constructor, so every call returns a new view model. The
 * provider is not read until get() runs.
 */
package org.bravorix.android.features.groupride.viewmodel;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.bravorix.android.core.network.ApiService;

public final class LiveMapViewModel_Factory implements Factory<LiveMapViewModel> {
  private final Provider<ApiService> apiServiceProvider;

  public LiveMapViewModel_Factory(Provider<ApiService> apiServiceProvider) {
    this.apiServiceProvider = apiServiceProvider;
  }

  @Override
  public LiveMapViewModel get() {
    return newInstance(apiServiceProvider.get());
  }

  public static LiveMapViewModel_Factory create(Provider<ApiService> apiServiceProvider) {
    return new LiveMapViewModel_Factory(apiServiceProvider);
  }

  public static LiveMapViewModel newInstance(ApiService apiService) {
    return new LiveMapViewModel(apiService);
  }
}
