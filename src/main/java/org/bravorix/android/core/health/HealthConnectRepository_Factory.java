/*
 * Builds HealthConnectRepository instances for Dagger by requesting a HealthConnectService from
 * the injected provider and passing it to the repository's constructor.
 */
package org.bravorix.android.core.health;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class HealthConnectRepository_Factory implements Factory<HealthConnectRepository> {
  private final Provider<HealthConnectService> serviceProvider;

  public HealthConnectRepository_Factory(Provider<HealthConnectService> serviceProvider) {
    this.serviceProvider = serviceProvider;
  }

  @Override
  public HealthConnectRepository get() {
    // Each call creates a new repository and requests the service again. Any sharing comes from
    // how the provider is scoped.
    return newInstance(serviceProvider.get());
  }

  public static HealthConnectRepository_Factory create(
      Provider<HealthConnectService> serviceProvider) {
    return new HealthConnectRepository_Factory(serviceProvider);
  }

  public static HealthConnectRepository newInstance(HealthConnectService service) {
    // Unlike the module-backed factories, this calls the constructor directly and needs no null
    // check, because a constructor cannot return null.
    return new HealthConnectRepository(service);
  }
}
