/*
 * Supplies BlogViewModel objects to Dagger. get resolves a BlogRepository from the stored provider
 * and hands it to newInstance, which calls the constructor; create only wraps the provider.
 */
package org.bravorix.android.features.blog.ui;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.bravorix.android.features.blog.data.BlogRepository;

public final class BlogViewModel_Factory implements Factory<BlogViewModel> {
  private final Provider<BlogRepository> repositoryProvider;

  public BlogViewModel_Factory(Provider<BlogRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public BlogViewModel get() {
    // Nothing is cached here, so every call yields a distinct view model.
    return newInstance(repositoryProvider.get());
  }

  public static BlogViewModel_Factory create(Provider<BlogRepository> repositoryProvider) {
    return new BlogViewModel_Factory(repositoryProvider);
  }

  public static BlogViewModel newInstance(BlogRepository repository) {
    return new BlogViewModel(repository);
  }
}
