/*
 * Builds AthleteViewModel objects for Dagger by resolving an AthleteRepository from its provider
 * on each get call. create wraps a provider, and newInstance builds directly from a repository
 * that has already been resolved.
 */
package org.bravorix.android.features.athlete.ui;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.bravorix.android.features.athlete.data.AthleteRepository;

public final class AthleteViewModel_Factory implements Factory<AthleteViewModel> {
  private final Provider<AthleteRepository> repositoryProvider;

  public AthleteViewModel_Factory(Provider<AthleteRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public AthleteViewModel get() {
    return newInstance(repositoryProvider.get());
  }

  public static AthleteViewModel_Factory create(Provider<AthleteRepository> repositoryProvider) {
    return new AthleteViewModel_Factory(repositoryProvider);
  }

  /**
   * Skips the provider entirely, for callers that already hold a repository.
   */
  public static AthleteViewModel newInstance(AthleteRepository repository) {
    return new AthleteViewModel(repository);
  }
}
