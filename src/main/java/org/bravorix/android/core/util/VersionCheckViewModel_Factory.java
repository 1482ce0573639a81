/*
 * Creates VersionCheckViewModel instances from an ApiService provider. get resolves the service on
 * each call and passes it to the constructor through newInstance.
 */
package org.bravorix.android.core.util;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.bravorix.android.core.network.ApiService;

public final class VersionCheckViewModel_Factory implements Factory<VersionCheckViewModel> {
  private final Provider<ApiService> apiServiceProvider;

  public VersionCheckViewModel_Factory(Provider<ApiService> apiServiceProvider) {
    this.apiServiceProvider = apiServiceProvider;
  }

  @Override
  public VersionCheckViewModel get() {
    return newInstance(apiServiceProvider.get());
  }

  public static VersionCheckViewModel_Factory create(Provider<ApiService> apiServiceProvider) {
    return new VersionCheckViewModel_Factory(apiServiceProvider);
  }

  /**
   * Static path for callers that already hold an ApiService.
   */
  public static VersionCheckViewModel newInstance(ApiService apiService) {
    return new VersionCheckViewModel(apiService);
  }
}
