/*
 * Builds TodayViewModel instances for Dagger from a Provider of TodayRepository. The provider is
 * stored at construction, and each get() call asks it for a repository and passes that to
 * newInstance. Each get() therefore builds a new view model.
 */
package org.bravorix.android.features.today.ui;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.bravorix.android.features.today.data.TodayRepository;

public final class TodayViewModel_Factory implements Factory<TodayViewModel> {
  private final Provider<TodayRepository> repositoryProvider;

  public TodayViewModel_Factory(Provider<TodayRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public TodayViewModel get() {
    // The repository is fetched at the moment get() is called, not when the factory is built.
    return newInstance(repositoryProvider.get());
  }

  public static TodayViewModel_Factory create(Provider<TodayRepository> repositoryProvider) {
    return new TodayViewModel_Factory(repositoryProvider);
  }

  /**
   * The static form lets a caller that already holds a repository build the view model without a
   * provider.
   */
  public static TodayViewModel newInstance(TodayRepository repository) {
    return new TodayViewModel(repository);
  }
}
