/*
 * Builds CreateGroupRideViewModel instances for Dagger. The repository provider given at
 * construction is read on each get call, and its value goes to the static newInstance, which calls
 * the view model constructor.
 */
package org.bravorix.android.features.groupride.ui;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.bravorix.android.features.groupride.data.GroupRideRepository;

public final class CreateGroupRideViewModel_Factory implements Factory<CreateGroupRideViewModel> {
  private final Provider<GroupRideRepository> repositoryProvider;

  public CreateGroupRideViewModel_Factory(Provider<GroupRideRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public CreateGroupRideViewModel get() {
    // Each call builds a new view model. Whether the repository is shared depends on the provider.
    return newInstance(repositoryProvider.get());
  }

  public static CreateGroupRideViewModel_Factory create(
      Provider<GroupRideRepository> repositoryProvider) {
    return new CreateGroupRideViewModel_Factory(repositoryProvider);
  }

  public static CreateGroupRideViewModel newInstance(GroupRideRepository repository) {
    return new CreateGroupRideViewModel(repository);
  }
}
