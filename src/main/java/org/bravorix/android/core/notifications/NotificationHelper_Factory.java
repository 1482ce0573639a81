/*
 * Builds NotificationHelper instances for Dagger. Each get call requests a Context, an ApiService,
 * a TokenManager and a PreferencesManager from four injected providers and passes them to the
 * NotificationHelper constructor.
 */
package org.bravorix.android.core.notifications;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.bravorix.android.core.datastore.PreferencesManager;
import org.bravorix.android.core.network.ApiService;
import org.bravorix.android.core.network.TokenManager;

public final class NotificationHelper_Factory implements Factory<NotificationHelper> {
  private final Provider<Context> contextProvider;

  private final Provider<ApiService> apiProvider;

  private final Provider<TokenManager> tokenManagerProvider;

  private final Provider<PreferencesManager> prefsProvider;

  /**
   * Only references to the providers are stored. No dependency is created until get is called, so
   * building this factory has no side effects in the graph.
   */
  public NotificationHelper_Factory(Provider<Context> contextProvider,
      Provider<ApiService> apiProvider, Provider<TokenManager> tokenManagerProvider,
      Provider<PreferencesManager> prefsProvider) {
    this.contextProvider = contextProvider;
    this.apiProvider = apiProvider;
    this.tokenManagerProvider = tokenManagerProvider;
    this.prefsProvider = prefsProvider;
  }

  @Override
  public NotificationHelper get() {
    // Providers are queried from left to right: context, then API, then token manager, then
    // preferences. Every call returns a new NotificationHelper.
    return newInstance(contextProvider.get(), apiProvider.get(), tokenManagerProvider.get(), prefsProvider.get());
  }

  public static NotificationHelper_Factory create(Provider<Context> contextProvider,
      Provider<ApiService> apiProvider, Provider<TokenManager> tokenManagerProvider,
      Provider<PreferencesManager> prefsProvider) {
    return new NotificationHelper_Factory(contextProvider, apiProvider, tokenManagerProvider, prefsProvider);
  }

  /**
   * Arguments are passed positionally, so this parameter order has to follow the
   * NotificationHelper constructor. BravoRixMessagingService_MembersInjector receives its helper
   * from a provider of this type.
   */
  public static NotificationHelper newInstance(Context context, ApiService api,
      TokenManager tokenManager, PreferencesManager prefs) {
    return new NotificationHelper(context, api, tokenManager, prefs);
  }
}
