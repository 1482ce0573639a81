/*
 * Builds the app's single Room database and exposes each DAO to Hilt. Every DAO provider takes the
 * singleton AppDatabase, so all DAOs injected anywhere work on the same database file and
 * connection pool. The database is opened with an explicit chain of schema migrations rather than
 * being rebuilt on upgrade.
 */
package org.bravorix.android.core.di

import android.content.Context
import androidx.room.Room
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import org.bravorix.android.core.database.AppDatabase
import org.bravorix.android.core.database.dao.AiCacheDao
import org.bravorix.android.core.database.dao.ConversationDao
import org.bravorix.android.core.database.dao.FeedDao
import org.bravorix.android.core.database.dao.GroupRideDao
import org.bravorix.android.core.database.dao.MessageDao
import org.bravorix.android.core.database.dao.PendingOperationDao
import org.bravorix.android.core.database.dao.SessionDao
import org.bravorix.android.core.database.dao.UserDao

@Module
@InstallIn(SingletonComponent::class)
object DatabaseModule {

    /**
     * Room applies these one step at a time, so an install on version 1 runs all six in order; an
     * installed version with no path to the current schema makes Room fail when the database is
     * opened. A new schema version therefore needs its migration added here.
     */
    @Provides
    @Singleton
    fun provideAppDatabase(@ApplicationContext context: Context): AppDatabase =
        Room.databaseBuilder(context, AppDatabase::class.java, "bravorix.db")
            .addMigrations(
                AppDatabase.MIGRATION_1_2,
                AppDatabase.MIGRATION_2_3,
                AppDatabase.MIGRATION_3_4,
                AppDatabase.MIGRATION_4_5,
                AppDatabase.MIGRATION_5_6,
                AppDatabase.MIGRATION_6_7,
            )
            .build()

    /**
     * The DAO providers are unscoped, but each one only delegates to the singleton database, so
     * the DAOs share its connections and its invalidation of observed queries.
     */
    @Provides
    fun provideSessionDao(db: AppDatabase): SessionDao = db.sessionDao()

    @Provides
    fun providePendingOperationDao(db: AppDatabase): PendingOperationDao = db.pendingOperationDao()

    @Provides
    fun provideFeedDao(db: AppDatabase): FeedDao = db.feedDao()

    @Provides
    fun provideUserDao(db: AppDatabase): UserDao = db.userDao()

    @Provides
    fun provideGroupRideDao(db: AppDatabase): GroupRideDao = db.groupRideDao()

    @Provides
    fun provideConversationDao(db: AppDatabase): ConversationDao = db.conversationDao()

    @Provides
    fun provideMessageDao(db: AppDatabase): MessageDao = db.messageDao()

    @Provides
    fun provideAiCacheDao(db: AppDatabase): AiCacheDao = db.aiCacheDao()
}
