/*
 * Builds GroupRideRepository instances. The ApiService provider stored at construction is read on
 * each get, and the service goes to newInstance, which calls the repository constructor. create is
 * a static alias for the constructor.
 */
package org.bravorix.android.features.groupride.data;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.bravorix.android.core.network.ApiService;

public final class GroupRideRepository_Factory implements Factory<GroupRideRepository> {
  private final Provider<ApiService> apiProvider;

  public GroupRideRepository_Factory(Provider<ApiService> apiProvider) {
    this.apiProvider = apiProvider;
  }

  @Override
  public GroupRideRepository get() {
    return newInstance(apiProvider.get());
  }

  public static GroupRideRepository_Factory create(Provider<ApiService> apiProvider) {
    return new GroupRideRepository_Factory(apiProvider);
  }

  public static GroupRideRepository newInstance(ApiService api) {
    return new GroupRideRepository(api);
  }
}
