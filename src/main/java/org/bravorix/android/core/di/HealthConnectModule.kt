/*
 * Gives the whole app one HealthConnectService, built on the application context so it lives as
 * long as the process and not any single screen.
 */
package org.bravorix.android.core.di

import android.content.Context
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import org.bravorix.android.core.health.HealthConnectService

@Module
@InstallIn(SingletonComponent::class)
object HealthConnectModule {

    @Provides
    @Singleton
    fun provideHealthConnectService(@ApplicationContext context: Context): HealthConnectService =
        HealthConnectService(context)
}
