/*
 * Builds HealthConnectViewModel instances for Dagger. Each get() draws one HealthConnectRepository
 * and one HealthConnectSyncService from the stored providers and passes them to newInstance, which
 * calls the constructor. create() is a static way to build the factory from the same two
 * providers.
 */
package org.bravorix.android.features.profile.ui;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.bravorix.android.core.health.HealthConnectRepository;
import org.bravorix.android.core.health.HealthConnectSyncService;

public final class HealthConnectViewModel_Factory implements Factory<HealthConnectViewModel> {
  private final Provider<HealthConnectRepository> repositoryProvider;

  private final Provider<HealthConnectSyncService> syncServiceProvider;

  public HealthConnectViewModel_Factory(Provider<HealthConnectRepository> repositoryProvider,
      Provider<HealthConnectSyncService> syncServiceProvider) {
    this.repositoryProvider = repositoryProvider;
    this.syncServiceProvider = syncServiceProvider;
  }

  @Override
  public HealthConnectViewModel get() {
    // Providers are read here, not in the constructor, so the repository and sync service are
    // resolved only when a view model is actually requested.
    return newInstance(repositoryProvider.get(), syncServiceProvider.get());
  }

  public static HealthConnectViewModel_Factory create(
      Provider<HealthConnectRepository> repositoryProvider,
      Provider<HealthConnectSyncService> syncServiceProvider) {
    return new HealthConnectViewModel_Factory(repositoryProvider, syncServiceProvider);
  }

  public static HealthConnectViewModel newInstance(HealthConnectRepository repository,
      HealthConnectSyncService syncService) {
    // Takes ready values instead of providers, so a caller with plain instances can build the view
    // model without a Dagger graph.
    return new HealthConnectViewModel(repository, syncService);
  }
}
