/*
 * Builds GroupRideViewModel from a repository, a group ride DAO, a connectivity observer and a
 * pending operation DAO. Providers are stored at construction, and each get reads all four once
 * and passes them to newInstance in constructor order.
 */
package org.bravorix.android.features.groupride.ui;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.bravorix.android.core.database.dao.GroupRideDao;
import org.bravorix.android.core.database.dao.PendingOperationDao;
import org.bravorix.android.core.sync.ConnectivityObserver;
import org.bravorix.android.features.groupride.data.GroupRideRepository;

public final class GroupRideViewModel_Factory implements Factory<GroupRideViewModel> {
  private final Provider<GroupRideRepository> repositoryProvider;

  private final Provider<GroupRideDao> groupRideDaoProvider;

  private final Provider<ConnectivityObserver> connectivityObserverProvider;

  private final Provider<PendingOperationDao> pendingOperationDaoProvider;

  /**
   * Stores the providers only. Nothing is resolved until get runs.
   */
  public GroupRideViewModel_Factory(Provider<GroupRideRepository> repositoryProvider,
      Provider<GroupRideDao> groupRideDaoProvider,
      Provider<ConnectivityObserver> connectivityObserverProvider,
      Provider<PendingOperationDao> pendingOperationDaoProvider) {
    this.repositoryProvider = repositoryProvider;
    this.groupRideDaoProvider = groupRideDaoProvider;
    this.connectivityObserverProvider = connectivityObserverProvider;
    this.pendingOperationDaoProvider = pendingOperationDaoProvider;
  }

  @Override
  public GroupRideViewModel get() {
    // Each call produces a new view model, reading each of the four providers once, in the order
    // shown.
    return newInstance(repositoryProvider.get(), groupRideDaoProvider.get(), connectivityObserverProvider.get(), pendingOperationDaoProvider.get());
  }

  /**
   * Static alias for the constructor. The four parameter types all differ, so passing providers in
   * the wrong order fails to compile.
   */
  public static GroupRideViewModel_Factory create(Provider<GroupRideRepository> repositoryProvider,
      Provider<GroupRideDao> groupRideDaoProvider,
      Provider<ConnectivityObserver> connectivityObserverProvider,
      Provider<PendingOperationDao> pendingOperationDaoProvider) {
    return new GroupRideViewModel_Factory(repositoryProvider, groupRideDaoProvider, connectivityObserverProvider, pendingOperationDaoProvider);
  }

  /**
   * Creates the view model from values that are already resolved, with no provider lookups.
   */
  public static GroupRideViewModel newInstance(GroupRideRepository repository,
      GroupRideDao groupRideDao, ConnectivityObserver connectivityObserver,
      PendingOperationDao pendingOperationDao) {
    return new GroupRideViewModel(repository, groupRideDao, connectivityObserver, pendingOperationDao);
  }
}
