/*
 * Supplies ActivitiesViewModel objects to Dagger. get resolves a FeedRepository from the stored
 * provider and hands it to newInstance, which calls the constructor; create only wraps the
 * provider.
 */
package org.bravorix.android.features.feed.ui;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.bravorix.android.features.feed.data.FeedRepository;

public final class ActivitiesViewModel_Factory implements Factory<ActivitiesViewModel> {
  private final Provider<FeedRepository> repositoryProvider;

  public ActivitiesViewModel_Factory(Provider<FeedRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public ActivitiesViewModel get() {
    // Nothing is cached here, so every call yields a distinct view model, though the repository
    // may be shared if its provider reuses one.
    return newInstance(repositoryProvider.get());
  }

  public static ActivitiesViewModel_Factory create(Provider<FeedRepository> repositoryProvider) {
    return new ActivitiesViewModel_Factory(repositoryProvider);
  }

  public static ActivitiesViewModel newInstance(FeedRepository repository) {
    return new ActivitiesViewModel(repository);
  }
}
