/*
 * Creates ImagePrefetchService instances from providers of a FeedDao, a Coil ImageLoader and a
 * Context. Every lookup is deferred to get, which forwards the three values in that order to
 * newInstance and then to the constructor.
 */
package org.bravorix.android.core.sync;

import android.content.Context;

import coil.ImageLoader;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.bravorix.android.core.database.dao.FeedDao;

public final class ImagePrefetchService_Factory implements Factory<ImagePrefetchService> {
  private final Provider<FeedDao> feedDaoProvider;

  private final Provider<ImageLoader> imageLoaderProvider;

  private final Provider<Context> contextProvider;

  /**
   * Only keeps the providers; none of them is called here.
   */
  public ImagePrefetchService_Factory(Provider<FeedDao> feedDaoProvider,
      Provider<ImageLoader> imageLoaderProvider, Provider<Context> contextProvider) {
    this.feedDaoProvider = feedDaoProvider;
    this.imageLoaderProvider = imageLoaderProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public ImagePrefetchService get() {
    // The providers are asked in the constructor's parameter order, and a new service is returned
    // on each call.
    return newInstance(feedDaoProvider.get(), imageLoaderProvider.get(), contextProvider.get());
  }

  public static ImagePrefetchService_Factory create(Provider<FeedDao> feedDaoProvider,
      Provider<ImageLoader> imageLoaderProvider, Provider<Context> contextProvider) {
    return new ImagePrefetchService_Factory(feedDaoProvider, imageLoaderProvider, contextProvider);
  }

  /**
   * Static path for building the service from values the caller already has.
   */
  public static ImagePrefetchService newInstance(FeedDao feedDao, ImageLoader imageLoader,
      Context context) {
    return new ImagePrefetchService(feedDao, imageLoader, context);
  }
}
