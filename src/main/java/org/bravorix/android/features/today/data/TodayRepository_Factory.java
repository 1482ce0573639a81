/*
 * Builds TodayRepository objects for Dagger by holding one provider per constructor dependency.
 * get draws a value from each provider in constructor order and passes them to newInstance.
 */
package org.bravorix.android.features.today.data;

import dagger.internal.Factory;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import org.bravorix.android.core.network.ApiService;
import org.bravorix.android.core.network.AuthInterceptor;

public final class TodayRepository_Factory implements Factory<TodayRepository> {
  private final Provider<ApiService> apiProvider;

  private final Provider<OkHttpClient> okHttpClientProvider;

  private final Provider<AuthInterceptor> authInterceptorProvider;

  public TodayRepository_Factory(Provider<ApiService> apiProvider,
      Provider<OkHttpClient> okHttpClientProvider,
      Provider<AuthInterceptor> authInterceptorProvider) {
    this.apiProvider = apiProvider;
    this.okHttpClientProvider = okHttpClientProvider;
    this.authInterceptorProvider = authInterceptorProvider;
  }

  @Override
  public TodayRepository get() {
    // Each call asks every provider again, so whether repositories share an ApiService, client or
    // interceptor depends on how those providers are scoped.
    return newInstance(apiProvider.get(), okHttpClientProvider.get(), authInterceptorProvider.get());
  }

  public static TodayRepository_Factory create(Provider<ApiService> apiProvider,
      Provider<OkHttpClient> okHttpClientProvider,
      Provider<AuthInterceptor> authInterceptorProvider) {
    return new TodayRepository_Factory(apiProvider, okHttpClientProvider, authInterceptorProvider);
  }

  /**
   * Static, so code that already holds the three dependencies can build a repository without
   * creating a factory.
   */
  public static TodayRepository newInstance(ApiService api, OkHttpClient okHttp,
      AuthInterceptor authInterceptor) {
    return new TodayRepository(api, okHttp, authInterceptor);
  }
}
