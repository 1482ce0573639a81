/*
 * Supplies a HealthConnectService to Dagger. Each get call takes a Context from the injected
 * provider and hands it to HealthConnectModule's provideHealthConnectService.
 */
package org.bravorix.android.core.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import org.bravorix.android.core.health.HealthConnectService;

public final class HealthConnectModule_ProvideHealthConnectServiceFactory implements Factory<HealthConnectService> {
  private final Provider<Context> contextProvider;

  public HealthConnectModule_ProvideHealthConnectServiceFactory(
      Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public HealthConnectService get() {
    // The Context is requested from the provider on every get call, and this class keeps no
    // instance between calls.
    return provideHealthConnectService(contextProvider.get());
  }

  public static HealthConnectModule_ProvideHealthConnectServiceFactory create(
      Provider<Context> contextProvider) {
    return new HealthConnectModule_ProvideHealthConnectServiceFactory(contextProvider);
  }

  /**
   * Other factories can call this static method directly when they already hold a Context, without
   * building a provider.
   */
  public static HealthConnectService provideHealthConnectService(Context context) {
    // A null result from the module throws a NullPointerException here, not later where the
    // service is used.
    return Preconditions.checkNotNullFromProvides(HealthConnectModule.INSTANCE.provideHealthConnectService(context));
  }
}
