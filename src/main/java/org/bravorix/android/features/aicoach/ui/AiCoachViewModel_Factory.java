/*
 * Builds AiCoachViewModel instances for Dagger by combining a repository, a preferences manager
 * and a connectivity observer. The constructor and create() only store the three providers, and
 * nothing is resolved until get(). get() pulls one value from each provider in parameter order and
 * passes them to newInstance. newInstance can also be called directly with dependencies that are
 * already built, bypassing the providers.
 */
package org.bravorix.android.features.aicoach.ui;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.bravorix.android.core.datastore.PreferencesManager;
import org.bravorix.android.core.sync.ConnectivityObserver;
import org.bravorix.android.features.aicoach.data.AiCoachRepository;

public final class AiCoachViewModel_Factory implements Factory<AiCoachViewModel> {
  private final Provider<AiCoachRepository> repositoryProvider;

  private final Provider<PreferencesManager> preferencesManagerProvider;

  private final Provider<ConnectivityObserver> connectivityObserverProvider;

  public AiCoachViewModel_Factory(Provider<AiCoachRepository> repositoryProvider,
      Provider<PreferencesManager> preferencesManagerProvider,
      Provider<ConnectivityObserver> connectivityObserverProvider) {
    this.repositoryProvider = repositoryProvider;
    this.preferencesManagerProvider = preferencesManagerProvider;
    this.connectivityObserverProvider = connectivityObserverProvider;
  }

  @Override
  public AiCoachViewModel get() {
    // This factory caches nothing, so every call constructs a fresh view model and never returns
    // an earlier one.
    return newInstance(repositoryProvider.get(), preferencesManagerProvider.get(), connectivityObserverProvider.get());
  }

  public static AiCoachViewModel_Factory create(Provider<AiCoachRepository> repositoryProvider,
      Provider<PreferencesManager> preferencesManagerProvider,
      Provider<ConnectivityObserver> connectivityObserverProvider) {
    return new AiCoachViewModel_Factory(repositoryProvider, preferencesManagerProvider, connectivityObserverProvider);
  }

  public static AiCoachViewModel newInstance(AiCoachRepository repository,
      PreferencesManager preferencesManager, ConnectivityObserver connectivityObserver) {
    return new AiCoachViewModel(repository, preferencesManager, connectivityObserver);
  }
}
