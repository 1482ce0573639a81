/*
 * Builds AnalyticsViewModel instances for Dagger from a single ApiService provider. The
 * constructor or create() stores the provider unresolved. Each get() asks it for a value and
 * passes that value to newInstance, so every call produces a new view model.
 */
package org.bravorix.android.features.analytics.ui;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.bravorix.android.core.network.ApiService;

public final class AnalyticsViewModel_Factory implements Factory<AnalyticsViewModel> {
  private final Provider<ApiService> apiProvider;

  public AnalyticsViewModel_Factory(Provider<ApiService> apiProvider) {
    this.apiProvider = apiProvider;
  }

  @Override
  public AnalyticsViewModel get() {
    return newInstance(apiProvider.get());
  }

  public static AnalyticsViewModel_Factory create(Provider<ApiService> apiProvider) {
    return new AnalyticsViewModel_Factory(apiProvider);
  }

  public static AnalyticsViewModel newInstance(ApiService api) {
    return new AnalyticsViewModel(api);
  }
}
