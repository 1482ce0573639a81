/*
 * Supplies ActivityDetailViewModel objects to Dagger. get resolves a FeedRepository from the
 * stored provider and hands it to newInstance, which calls the constructor; create only wraps the
 * provider.
 */
package org.bravorix.android.features.feed.ui;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.bravorix.android.features.feed.data.FeedRepository;

public final class ActivityDetailViewModel_Factory implements Factory<ActivityDetailViewModel> {
  private final Provider<FeedRepository> repositoryProvider;

  public ActivityDetailViewModel_Factory(Provider<FeedRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public ActivityDetailViewModel get() {
    // Nothing is cached here, so every call yields a distinct view model, though the repository
    // may be shared with ActivitiesViewModel if its provider reuses one instance.
    return newInstance(repositoryProvider.get());
  }

  public static ActivityDetailViewModel_Factory create(
      Provider<FeedRepository> repositoryProvider) {
    return new ActivityDetailViewModel_Factory(repositoryProvider);
  }

  public static ActivityDetailViewModel newInstance(FeedRepository repository) {
    return new ActivityDetailViewModel(repository);
  }
}
