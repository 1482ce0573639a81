/*
 * Supplies ClubViewModel objects to Dagger. get resolves a ClubRepository from the stored provider
 * and hands it to newInstance, which calls the constructor; create only wraps the provider.
 */
package org.bravorix.android.features.club.ui;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.bravorix.android.features.club.data.ClubRepository;

public final class ClubViewModel_Factory implements Factory<ClubViewModel> {
  private final Provider<ClubRepository> repositoryProvider;

  public ClubViewModel_Factory(Provider<ClubRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public ClubViewModel get() {
    // Nothing is cached here, so every call yields a distinct view model.
    return newInstance(repositoryProvider.get());
  }

  public static ClubViewModel_Factory create(Provider<ClubRepository> repositoryProvider) {
    return new ClubViewModel_Factory(repositoryProvider);
  }

  public static ClubViewModel newInstance(ClubRepository repository) {
    return new ClubViewModel(repository);
  }
}
