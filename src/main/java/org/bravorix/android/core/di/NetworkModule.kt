/*
 * Wires the HTTP stack: one JSON codec, one OkHttp client that adds the access token, Retrofit on
 * top of both, and the ApiService built from it. Because each piece is a singleton, every Retrofit
 * call shares the same connection pool and the same interceptor.
 */
package org.bravorix.android.core.di

import android.content.Context
import coil.ImageLoader
import coil.imageLoader
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import org.bravorix.android.core.network.ApiConfig
import org.bravorix.android.core.network.ApiService
import org.bravorix.android.core.network.AuthInterceptor
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

@Module
@InstallIn(SingletonComponent::class)
object NetworkModule {

    /**
     * With ignoreUnknownKeys, response fields that the models don't declare are skipped instead of
     * failing decoding.
     */
    @Provides
    @Singleton
    fun provideJson(): Json = Json { ignoreUnknownKeys = true }

    /** Every request through this client carries the stored access token. */
    @Provides
    @Singleton
    fun provideOkHttpClient(authInterceptor: AuthInterceptor): OkHttpClient =
        OkHttpClient.Builder()
            .addInterceptor(authInterceptor)
            .build()

    /**
     * ApiConfig.baseUrl is read only once, when this singleton is built, so a later change to the
     * system property doesn't reach Retrofit. Retrofit also rejects a base URL that doesn't end
     * with a slash.
     */
    @Provides
    @Singleton
    fun provideRetrofit(okHttpClient: OkHttpClient, json: Json): Retrofit =
        Retrofit.Builder()
            .baseUrl(ApiConfig.baseUrl)
            .client(okHttpClient)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()

    /**
     * Retrofit builds a proxy that implements each ApiService method from its annotations.
     */
    @Provides
    @Singleton
    fun provideApiService(retrofit: Retrofit): ApiService = retrofit.create(ApiService::class.java)

    /** The app-wide Coil loader, the same one AsyncImage uses, so both share one disk cache. */
    @Provides
    @Singleton
    fun provideImageLoader(@ApplicationContext context: Context): ImageLoader = context.imageLoader
}
