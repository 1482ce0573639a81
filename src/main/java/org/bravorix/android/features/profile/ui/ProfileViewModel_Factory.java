/*
 * Builds ProfileViewModel instances for Dagger from seven providers that are stored at
 * construction. The providers cover the profile, auth and club repositories, the preferences
 * manager, the notification helper, the connectivity observer and the user DAO. Each get() pulls
 * one value from every provider and passes them, in constructor order, to newInstance, which calls
 * the view model constructor. create() is a static way to build the factory from the same
 * providers. No provider is read until get() runs.
 */
package org.bravorix.android.features.profile.ui;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.bravorix.android.core.database.dao.UserDao;
import org.bravorix.android.core.datastore.PreferencesManager;
import org.bravorix.android.core.notifications.NotificationHelper;
import org.bravorix.android.core.sync.ConnectivityObserver;
import org.bravorix.android.features.auth.data.AuthRepository;
import org.bravorix.android.features.club.data.ClubRepository;
import org.bravorix.android.features.profile.data.ProfileRepository;

public final class ProfileViewModel_Factory implements Factory<ProfileViewModel> {
  private final Provider<ProfileRepository> profileRepoProvider;

  private final Provider<AuthRepository> authRepoProvider;

  private final Provider<PreferencesManager> prefsProvider;

  private final Provider<ClubRepository> clubRepositoryProvider;

  private final Provider<NotificationHelper> notificationHelperProvider;

  private final Provider<ConnectivityObserver> connectivityObserverProvider;

  private final Provider<UserDao> userDaoProvider;

  public ProfileViewModel_Factory(Provider<ProfileRepository> profileRepoProvider,
      Provider<AuthRepository> authRepoProvider, Provider<PreferencesManager> prefsProvider,
      Provider<ClubRepository> clubRepositoryProvider,
      Provider<NotificationHelper> notificationHelperProvider,
      Provider<ConnectivityObserver> connectivityObserverProvider,
      Provider<UserDao> userDaoProvider) {
    this.profileRepoProvider = profileRepoProvider;
    this.authRepoProvider = authRepoProvider;
    this.prefsProvider = prefsProvider;
    this.clubRepositoryProvider = clubRepositoryProvider;
    this.notificationHelperProvider = notificationHelperProvider;
    this.connectivityObserverProvider = connectivityObserverProvider;
    this.userDaoProvider = userDaoProvider;
  }

  @Override
  public ProfileViewModel get() {
    // Every provider is read once per call, so each new view model triggers seven lookups. Whether
    // a lookup returns a fresh object or a shared one depends on how that provider is scoped.
    return newInstance(profileRepoProvider.get(), authRepoProvider.get(), prefsProvider.get(), clubRepositoryProvider.get(), notificationHelperProvider.get(), connectivityObserverProvider.get(), userDaoProvider.get());
  }

  public static ProfileViewModel_Factory create(Provider<ProfileRepository> profileRepoProvider,
      Provider<AuthRepository> authRepoProvider, Provider<PreferencesManager> prefsProvider,
      Provider<ClubRepository> clubRepositoryProvider,
      Provider<NotificationHelper> notificationHelperProvider,
      Provider<ConnectivityObserver> connectivityObserverProvider,
      Provider<UserDao> userDaoProvider) {
    // The seven provider types all differ, so passing two of them in swapped positions here or in
    // the constructor fails to compile rather than wiring the wrong dependency.
    return new ProfileViewModel_Factory(profileRepoProvider, authRepoProvider, prefsProvider, clubRepositoryProvider, notificationHelperProvider, connectivityObserverProvider, userDaoProvider);
  }

  public static ProfileViewModel newInstance(ProfileRepository profileRepo,
      AuthRepository authRepo, PreferencesManager prefs, ClubRepository clubRepository,
      NotificationHelper notificationHelper, ConnectivityObserver connectivityObserver,
      UserDao userDao) {
    // Takes ready values instead of providers, so a caller with plain instances can build the view
    // model without a Dagger graph. The argument order must match the ProfileViewModel
    // constructor.
    return new ProfileViewModel(profileRepo, authRepo, prefs, clubRepository, notificationHelper, connectivityObserver, userDao);
  }
}
