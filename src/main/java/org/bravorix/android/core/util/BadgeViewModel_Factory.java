/*
 * Creates BadgeViewModel instances from an ApiService provider. get resolves the service on each
 * call and passes it to the constructor through newInstance.
 */
package org.bravorix.android.core.util;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.bravorix.android.core.network.ApiService;

public final class BadgeViewModel_Factory implements Factory<BadgeViewModel> {
  private final Provider<ApiService> apiServiceProvider;

  public BadgeViewModel_Factory(Provider<ApiService> apiServiceProvider) {
    this.apiServiceProvider = apiServiceProvider;
  }

  @Override
  public BadgeViewModel get() {
    return newInstance(apiServiceProvider.get());
  }

  public static BadgeViewModel_Factory create(Provider<ApiService> apiServiceProvider) {
    return new BadgeViewModel_Factory(apiServiceProvider);
  }

  /**
   * Static path for callers that already hold an ApiService.
   */
  public static BadgeViewModel newInstance(ApiService apiService) {
    return new BadgeViewModel(apiService);
  }
}
