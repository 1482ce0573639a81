/*
 * Supplies BlogRepository objects to Dagger, either through a factory instance that wraps an
 * ApiService provider or through the static newInstance, which takes an ApiService the caller
 * already holds.
 */
package org.bravorix.android.features.blog.data;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.bravorix.android.core.network.ApiService;

public final class BlogRepository_Factory implements Factory<BlogRepository> {
  private final Provider<ApiService> apiProvider;

  public BlogRepository_Factory(Provider<ApiService> apiProvider) {
    this.apiProvider = apiProvider;
  }

  @Override
  public BlogRepository get() {
    // Each call asks the provider again and builds a new repository, so any reuse of instances
    // comes from the provider passed in.
    return newInstance(apiProvider.get());
  }

  public static BlogRepository_Factory create(Provider<ApiService> apiProvider) {
    return new BlogRepository_Factory(apiProvider);
  }

  public static BlogRepository newInstance(ApiService api) {
    return new BlogRepository(api);
  }
}
