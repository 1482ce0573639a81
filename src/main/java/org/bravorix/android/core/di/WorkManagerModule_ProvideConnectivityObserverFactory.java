/*
 * Supplies a ConnectivityObserver to Dagger. It obtains a Context and an ImagePrefetchService from
 * two injected providers and passes both to WorkManagerModule's provideConnectivityObserver, which
 * builds the observer.
 */
package org.bravorix.android.core.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import org.bravorix.android.core.sync.ConnectivityObserver;
import org.bravorix.android.core.sync.ImagePrefetchService;

public final class WorkManagerModule_ProvideConnectivityObserverFactory implements Factory<ConnectivityObserver> {
  private final Provider<Context> contextProvider;

  private final Provider<ImagePrefetchService> imagePrefetchServiceProvider;

  public WorkManagerModule_ProvideConnectivityObserverFactory(Provider<Context> contextProvider,
      Provider<ImagePrefetchService> imagePrefetchServiceProvider) {
    this.contextProvider = contextProvider;
    this.imagePrefetchServiceProvider = imagePrefetchServiceProvider;
  }

  @Override
  public ConnectivityObserver get() {
    // Java evaluates arguments from left to right, so the Context provider is queried before the
    // ImagePrefetchService provider. Each get call queries both providers again.
    return provideConnectivityObserver(contextProvider.get(), imagePrefetchServiceProvider.get());
  }

  public static WorkManagerModule_ProvideConnectivityObserverFactory create(
      Provider<Context> contextProvider,
      Provider<ImagePrefetchService> imagePrefetchServiceProvider) {
    return new WorkManagerModule_ProvideConnectivityObserverFactory(contextProvider, imagePrefetchServiceProvider);
  }

  /**
   * Callers that already hold both dependencies can use this static method directly and skip the
   * providers.
   */
  public static ConnectivityObserver provideConnectivityObserver(Context context,
      ImagePrefetchService imagePrefetchService) {
    // checkNotNullFromProvides turns a null from the module method into a NullPointerException
    // during injection.
    return Preconditions.checkNotNullFromProvides(WorkManagerModule.INSTANCE.provideConnectivityObserver(context, imagePrefetchService));
  }
}
