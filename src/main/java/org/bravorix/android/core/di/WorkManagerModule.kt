package org.bravorix.android.core.di

import android.content.Context
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import org.bravorix.android.core.sync.ConnectivityObserver
import org.bravorix.android.core.sync.ImagePrefetchService

@Module
@InstallIn(SingletonComponent::class)
object WorkManagerModule {

    /** One observer for the whole app, so every screen shares its network callback and events. */
    @Provides
    @Singleton
    fun provideConnectivityObserver(
        @ApplicationContext context: Context,
        imagePrefetchService: ImagePrefetchService,
    ): ConnectivityObserver = ConnectivityObserver(context, imagePrefetchService)
}
