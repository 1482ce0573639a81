/*
 * Builds AuthViewModel objects by resolving an AuthRepository and a ConnectivityObserver from
 * their providers on each get call. Both are passed to the view model constructor, so every call
 * yields a new view model.
 */
package org.bravorix.android.features.auth.ui;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.bravorix.android.core.sync.ConnectivityObserver;
import org.bravorix.android.features.auth.data.AuthRepository;

public final class AuthViewModel_Factory implements Factory<AuthViewModel> {
  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<ConnectivityObserver> connectivityObserverProvider;

  /**
   * Keeps both providers unresolved and resolves them only in get, so the factory can exist before
   * its dependencies are built.
   */
  public AuthViewModel_Factory(Provider<AuthRepository> authRepositoryProvider,
      Provider<ConnectivityObserver> connectivityObserverProvider) {
    this.authRepositoryProvider = authRepositoryProvider;
    this.connectivityObserverProvider = connectivityObserverProvider;
  }

  @Override
  public AuthViewModel get() {
    return newInstance(authRepositoryProvider.get(), connectivityObserverProvider.get());
  }

  public static AuthViewModel_Factory create(Provider<AuthRepository> authRepositoryProvider,
      Provider<ConnectivityObserver> connectivityObserverProvider) {
    return new AuthViewModel_Factory(authRepositoryProvider, connectivityObserverProvider);
  }

  /**
   * Constructs directly from already resolved values. get and any caller that already holds both
   * objects share this one construction path.
   */
  public static AuthViewModel newInstance(AuthRepository authRepository,
      ConnectivityObserver connectivityObserver) {
    return new AuthViewModel(authRepository, connectivityObserver);
  }
}
