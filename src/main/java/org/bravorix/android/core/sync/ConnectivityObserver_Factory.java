/*
 * Creates ConnectivityObserver instances from a Context provider and an ImagePrefetchService
 * provider. Neither is looked up until get runs. get then passes both to the constructor through
 * newInstance.
 */
package org.bravorix.android.core.sync;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ConnectivityObserver_Factory implements Factory<ConnectivityObserver> {
  private final Provider<Context> contextProvider;

  private final Provider<ImagePrefetchService> imagePrefetchServiceProvider;

  public ConnectivityObserver_Factory(Provider<Context> contextProvider,
      Provider<ImagePrefetchService> imagePrefetchServiceProvider) {
    this.contextProvider = contextProvider;
    this.imagePrefetchServiceProvider = imagePrefetchServiceProvider;
  }

  @Override
  public ConnectivityObserver get() {
    // The Context is requested before the prefetch service, and every call returns a new observer
    // built from fresh provider lookups.
    return newInstance(contextProvider.get(), imagePrefetchServiceProvider.get());
  }

  public static ConnectivityObserver_Factory create(Provider<Context> contextProvider,
      Provider<ImagePrefetchService> imagePrefetchServiceProvider) {
    return new ConnectivityObserver_Factory(contextProvider, imagePrefetchServiceProvider);
  }

  /**
   * Static path for callers that already hold a Context and a prefetch service.
   */
  public static ConnectivityObserver newInstance(Context context,
      ImagePrefetchService imagePrefetchService) {
    return new ConnectivityObserver(context, imagePrefetchService);
  }
}
