/*
 * Builds TrainingGoalsViewModel instances for Dagger from one ApiService provider. The provider is
 * kept unresolved until get(). Each get() takes a value from the provider and passes it to
 * newInstance, which constructs a new view model on every call.
 */
package org.bravorix.android.features.analytics.ui;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.bravorix.android.core.network.ApiService;

public final class TrainingGoalsViewModel_Factory implements Factory<TrainingGoalsViewModel> {
  private final Provider<ApiService> apiProvider;

  public TrainingGoalsViewModel_Factory(Provider<ApiService> apiProvider) {
    this.apiProvider = apiProvider;
  }

  @Override
  public TrainingGoalsViewModel get() {
    return newInstance(apiProvider.get());
  }

  public static TrainingGoalsViewModel_Factory create(Provider<ApiService> apiProvider) {
    return new TrainingGoalsViewModel_Factory(apiProvider);
  }

  public static TrainingGoalsViewModel newInstance(ApiService api) {
    return new TrainingGoalsViewModel(api);
  }
}
