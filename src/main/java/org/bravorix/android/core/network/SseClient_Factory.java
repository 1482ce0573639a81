/*
 * Builds SseClient instances for Dagger by passing an OkHttpClient and a TokenManager, each taken
 * from its injected provider, to the SseClient constructor.
 */
package org.bravorix.android.core.network;

import dagger.internal.Factory;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class SseClient_Factory implements Factory<SseClient> {
  private final Provider<OkHttpClient> okHttpClientProvider;

  private final Provider<TokenManager> tokenManagerProvider;

  public SseClient_Factory(Provider<OkHttpClient> okHttpClientProvider,
      Provider<TokenManager> tokenManagerProvider) {
    this.okHttpClientProvider = okHttpClientProvider;
    this.tokenManagerProvider = tokenManagerProvider;
  }

  @Override
  public SseClient get() {
    // The HTTP client is requested before the token manager. A new SseClient is built on each
    // call, so a single instance depends on scoping outside this class.
    return newInstance(okHttpClientProvider.get(), tokenManagerProvider.get());
  }

  public static SseClient_Factory create(Provider<OkHttpClient> okHttpClientProvider,
      Provider<TokenManager> tokenManagerProvider) {
    return new SseClient_Factory(okHttpClientProvider, tokenManagerProvider);
  }

  /**
   * A direct constructor call: unlike the module-backed factories, there is no null check.
   */
  public static SseClient newInstance(OkHttpClient okHttpClient, TokenManager tokenManager) {
    return new SseClient(okHttpClient, tokenManager);
  }
}
