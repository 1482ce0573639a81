/*
 * Builds GroupRideDetailViewModel from seven dependencies: a repository, a token manager, two
 * DAOs, a connectivity observer, a Health Connect repository and a SavedStateHandle. The
 * constructor and create store one provider per dependency. get reads every provider once per call
 * and passes the values to newInstance, which calls the view model constructor in the same
 * argument order.
 */
package org.bravorix.android.features.groupride.ui;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.bravorix.android.core.database.dao.GroupRideDao;
import org.bravorix.android.core.database.dao.PendingOperationDao;
import org.bravorix.android.core.health.HealthConnectRepository;
import org.bravorix.android.core.network.TokenManager;
import org.bravorix.android.core.sync.ConnectivityObserver;
import org.bravorix.android.features.groupride.data.GroupRideRepository;

public final class GroupRideDetailViewModel_Factory implements Factory<GroupRideDetailViewModel> {
  private final Provider<GroupRideRepository> repositoryProvider;

  private final Provider<TokenManager> tokenManagerProvider;

  private final Provider<GroupRideDao> groupRideDaoProvider;

  private final Provider<ConnectivityObserver> connectivityObserverProvider;

  private final Provider<HealthConnectRepository> healthConnectRepositoryProvider;

  private final Provider<PendingOperationDao> pendingOperationDaoProvider;

  private final Provider<SavedStateHandle> savedStateHandleProvider;

  /**
   * Only stores the providers. No dependency is resolved until get runs, so building the factory
   * itself creates no repositories, DAOs or saved state.
   */
  public GroupRideDetailViewModel_Factory(Provider<GroupRideRepository> repositoryProvider,
      Provider<TokenManager> tokenManagerProvider, Provider<GroupRideDao> groupRideDaoProvider,
      Provider<ConnectivityObserver> connectivityObserverProvider,
      Provider<HealthConnectRepository> healthConnectRepositoryProvider,
      Provider<PendingOperationDao> pendingOperationDaoProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    this.repositoryProvider = repositoryProvider;
    this.tokenManagerProvider = tokenManagerProvider;
    this.groupRideDaoProvider = groupRideDaoProvider;
    this.connectivityObserverProvider = connectivityObserverProvider;
    this.healthConnectRepositoryProvider = healthConnectRepositoryProvider;
    this.pendingOperationDaoProvider = pendingOperationDaoProvider;
    this.savedStateHandleProvider = savedStateHandleProvider;
  }

  @Override
  public GroupRideDetailViewModel get() {
    // The providers are read left to right in constructor order, each exactly once per call. A
    // provider that creates objects gives this view model fresh ones, and one that caches gives it
    // shared ones.
    return newInstance(repositoryProvider.get(), tokenManagerProvider.get(), groupRideDaoProvider.get(), connectivityObserverProvider.get(), healthConnectRepositoryProvider.get(), pendingOperationDaoProvider.get(), savedStateHandleProvider.get());
  }

  /**
   * Static alias for the constructor, taking the seven providers in the same order. All seven
   * provider types differ, so a swapped pair fails to compile instead of wiring the wrong
   * dependency.
   */
  public static GroupRideDetailViewModel_Factory create(
      Provider<GroupRideRepository> repositoryProvider,
      Provider<TokenManager> tokenManagerProvider, Provider<GroupRideDao> groupRideDaoProvider,
      Provider<ConnectivityObserver> connectivityObserverProvider,
      Provider<HealthConnectRepository> healthConnectRepositoryProvider,
      Provider<PendingOperationDao> pendingOperationDaoProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    return new GroupRideDetailViewModel_Factory(repositoryProvider, tokenManagerProvider, groupRideDaoProvider, connectivityObserverProvider, healthConnectRepositoryProvider, pendingOperationDaoProvider, savedStateHandleProvider);
  }

  /**
   * Builds the view model from values that are already resolved, with no provider lookups. get
   * goes through here, so both paths share one argument order.
   */
  public static GroupRideDetailViewModel newInstance(GroupRideRepository repository,
      TokenManager tokenManager, GroupRideDao groupRideDao,
      ConnectivityObserver connectivityObserver, HealthConnectRepository healthConnectRepository,
      PendingOperationDao pendingOperationDao, SavedStateHandle savedStateHandle) {
    return new GroupRideDetailViewModel(repository, tokenManager, groupRideDao, connectivityObserver, healthConnectRepository, pendingOperationDao, savedStateHandle);
  }
}
