/*
 * Supplies CalendarRepository objects to Dagger, either through a factory instance that wraps an
 * ApiService provider or through the static newInstance, which takes an ApiService the caller
 * already holds.
 */
package org.bravorix.android.features.calendar.data;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.bravorix.android.core.network.ApiService;

public final class CalendarRepository_Factory implements Factory<CalendarRepository> {
  private final Provider<ApiService> apiProvider;

  public CalendarRepository_Factory(Provider<ApiService> apiProvider) {
    this.apiProvider = apiProvider;
  }

  @Override
  public CalendarRepository get() {
    // Each call asks the provider again and builds a new repository, so any reuse of instances
    // comes from the provider passed in.
    return newInstance(apiProvider.get());
  }

  public static CalendarRepository_Factory create(Provider<ApiService> apiProvider) {
    return new CalendarRepository_Factory(apiProvider);
  }

  public static CalendarRepository newInstance(ApiService api) {
    return new CalendarRepository(api);
  }
}
