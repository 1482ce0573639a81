/*
 * Supplies FeedViewModel objects to Dagger from eight dependencies: three repositories,
 * preferences, the token manager, the connectivity observer and two database DAOs. The constructor
 * or create stores one provider per dependency. get resolves all eight on each call and passes
 * them to newInstance, which calls the FeedViewModel constructor. Other code can call newInstance
 * directly with ready objects.
 */
package org.bravorix.android.features.feed.ui;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.bravorix.android.core.database.dao.FeedDao;
import org.bravorix.android.core.database.dao.PendingOperationDao;
import org.bravorix.android.core.datastore.PreferencesManager;
import org.bravorix.android.core.network.TokenManager;
import org.bravorix.android.core.sync.ConnectivityObserver;
import org.bravorix.android.features.club.data.ClubRepository;
import org.bravorix.android.features.feed.data.FeedRepository;
import org.bravorix.android.features.groupride.data.GroupRideRepository;

public final class FeedViewModel_Factory implements Factory<FeedViewModel> {
  /**
   * Each provider is resolved only inside get, not at construction, so building this factory does
   * not create any dependency.
   */
  private final Provider<FeedRepository> repositoryProvider;

  private final Provider<GroupRideRepository> groupRideRepositoryProvider;

  private final Provider<ClubRepository> clubRepositoryProvider;

  private final Provider<PreferencesManager> preferencesManagerProvider;

  private final Provider<TokenManager> tokenManagerProvider;

  private final Provider<ConnectivityObserver> connectivityObserverProvider;

  /**
   * The two DAOs go to the view model alongside the repositories, so it gets database access as
   * well as repository access.
   */
  private final Provider<FeedDao> feedDaoProvider;

  private final Provider<PendingOperationDao> pendingOperationDaoProvider;

  /**
   * The parameter order here, in create, and in newInstance must stay in step; all eight types
   * differ, so a swap fails to compile rather than miswiring silently.
   */
  public FeedViewModel_Factory(Provider<FeedRepository> repositoryProvider,
      Provider<GroupRideRepository> groupRideRepositoryProvider,
      Provider<ClubRepository> clubRepositoryProvider,
      Provider<PreferencesManager> preferencesManagerProvider,
      Provider<TokenManager> tokenManagerProvider,
      Provider<ConnectivityObserver> connectivityObserverProvider,
      Provider<FeedDao> feedDaoProvider,
      Provider<PendingOperationDao> pendingOperationDaoProvider) {
    this.repositoryProvider = repositoryProvider;
    this.groupRideRepositoryProvider = groupRideRepositoryProvider;
    this.clubRepositoryProvider = clubRepositoryProvider;
    this.preferencesManagerProvider = preferencesManagerProvider;
    this.tokenManagerProvider = tokenManagerProvider;
    this.connectivityObserverProvider = connectivityObserverProvider;
    this.feedDaoProvider = feedDaoProvider;
    this.pendingOperationDaoProvider = pendingOperationDaoProvider;
  }

  @Override
  public FeedViewModel get() {
    // Java evaluates the arguments left to right, so the providers run in declared order; if any
    // one throws, the later ones are not called and no view model is built. Each call builds a new
    // FeedViewModel.
    return newInstance(repositoryProvider.get(), groupRideRepositoryProvider.get(), clubRepositoryProvider.get(), preferencesManagerProvider.get(), tokenManagerProvider.get(), connectivityObserverProvider.get(), feedDaoProvider.get(), pendingOperationDaoProvider.get());
  }

  public static FeedViewModel_Factory create(Provider<FeedRepository> repositoryProvider,
      Provider<GroupRideRepository> groupRideRepositoryProvider,
      Provider<ClubRepository> clubRepositoryProvider,
      Provider<PreferencesManager> preferencesManagerProvider,
      Provider<TokenManager> tokenManagerProvider,
      Provider<ConnectivityObserver> connectivityObserverProvider,
      Provider<FeedDao> feedDaoProvider,
      Provider<PendingOperationDao> pendingOperationDaoProvider) {
    // Static counterpart of the constructor, which it calls with the eight providers unchanged and
    // in the same order.
    return new FeedViewModel_Factory(repositoryProvider, groupRideRepositoryProvider, clubRepositoryProvider, preferencesManagerProvider, tokenManagerProvider, connectivityObserverProvider, feedDaoProvider, pendingOperationDaoProvider);
  }

  public static FeedViewModel newInstance(FeedRepository repository,
      GroupRideRepository groupRideRepository, ClubRepository clubRepository,
      PreferencesManager preferencesManager, TokenManager tokenManager,
      ConnectivityObserver connectivityObserver, FeedDao feedDao,
      PendingOperationDao pendingOperationDao) {
    // Arguments go straight to the FeedViewModel constructor; adding a dependency means extending
    // the fields, constructor, create, get and this method together.
    return new FeedViewModel(repository, groupRideRepository, clubRepository, preferencesManager, tokenManager, connectivityObserver, feedDao, pendingOperationDao);
  }
}
