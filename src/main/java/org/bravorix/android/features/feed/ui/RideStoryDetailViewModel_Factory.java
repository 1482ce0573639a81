/*
 * Builds RideStoryDetailViewModel instances for Dagger. The repository provider given at
 * construction is read on each get call, and its value goes to the static newInstance, which calls
 * the view model constructor.
 */
package org.bravorix.android.features.feed.ui;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.bravorix.android.features.groupride.data.GroupRideRepository;

public final class RideStoryDetailViewModel_Factory implements Factory<RideStoryDetailViewModel> {
  private final Provider<GroupRideRepository> repositoryProvider;

  public RideStoryDetailViewModel_Factory(Provider<GroupRideRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public RideStoryDetailViewModel get() {
    // Each call builds a new view model. Whether the repository is shared depends on the provider.
    return newInstance(repositoryProvider.get());
  }

  public static RideStoryDetailViewModel_Factory create(
      Provider<GroupRideRepository> repositoryProvider) {
    return new RideStoryDetailViewModel_Factory(repositoryProvider);
  }

  public static RideStoryDetailViewModel newInstance(GroupRideRepository repository) {
    return new RideStoryDetailViewModel(repository);
  }
}
