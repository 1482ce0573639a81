/*
 * Defines the Room database behind the offline cache and the queue of pending operations, with one
 * abstract DAO accessor per table group that Room implements. The companion holds one Migration
 * per step from version 1 to 7, and Room runs them in sequence when it opens an older file, so a
 * version-3 file goes through 3→4, 4→5, 5→6 and 6→7. Each step only creates tables and indexes or
 * adds a nullable column, so existing rows are kept. After migrating, Room checks each table
 * against its entity class, so the SQL here and the entity fields must stay in step.
 */
package org.bravorix.android.core.database

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import org.bravorix.android.core.database.dao.AiCacheDao
import org.bravorix.android.core.database.dao.ConversationDao
import org.bravorix.android.core.database.dao.FeedDao
import org.bravorix.android.core.database.dao.GroupRideDao
import org.bravorix.android.core.database.dao.MessageDao
import org.bravorix.android.core.database.dao.PendingOperationDao
import org.bravorix.android.core.database.dao.SessionDao
import org.bravorix.android.core.database.dao.UserDao
import org.bravorix.android.core.database.entity.CachedAiMessageEntity
import org.bravorix.android.core.database.entity.CachedAiSessionEntity
import org.bravorix.android.core.database.entity.CachedConversationEntity
import org.bravorix.android.core.database.entity.CachedFeedItem
import org.bravorix.android.core.database.entity.CachedGroupRideEntity
import org.bravorix.android.core.database.entity.CachedMessageEntity
import org.bravorix.android.core.database.entity.CachedSession
import org.bravorix.android.core.database.entity.CachedUserEntity
import org.bravorix.android.core.database.entity.PendingOperationEntity

/**
 * Central Room database for offline mode.
 *
 * Version 3 adds the pending_operations table.
 *
 * Migration policy:
 *   - Always write a Migration for version bumps.
 *   - Bump version, write MIGRATION_N_M and register it with the database builder.
 */
@Database(
    entities = [
        CachedSession::class,
        PendingOperationEntity::class,
        CachedFeedItem::class,
        CachedUserEntity::class,
        CachedGroupRideEntity::class,
        CachedConversationEntity::class,
        CachedMessageEntity::class,
        CachedAiSessionEntity::class,
        CachedAiMessageEntity::class,
    ],
    version = 7,
    exportSchema = false
)
/**
 * Room generates the subclass; the entities list and version number above decide the schema it
 * expects, and raising the version needs a matching Migration here.
 */
abstract class AppDatabase : RoomDatabase() {
    abstract fun sessionDao(): SessionDao
    abstract fun pendingOperationDao(): PendingOperationDao
    abstract fun feedDao(): FeedDao
    abstract fun userDao(): UserDao
    abstract fun groupRideDao(): GroupRideDao
    abstract fun conversationDao(): ConversationDao
    abstract fun messageDao(): MessageDao
    abstract fun aiCacheDao(): AiCacheDao

    /**
     * The migrations are plain values so they can be handed to the database builder; they take
     * effect only once registered there.
     */
    companion object {
        /** V1 → V2: no schema changes. */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            // The empty body still gives Room a path from 1 to 2, so a version-1 file can be
            // opened by migration.
            override fun migrate(database: SupportSQLiteDatabase) {
                // Nothing to do.
            }
        }

        /** V2 → V3: add pending_operations table. */
        val MIGRATION_2_3 = object : Migration(2, 3) {
            // IF NOT EXISTS lets this step succeed even where the table already exists, leaving
            // that table as it was.
            override fun migrate(database: SupportSQLiteDatabase) {
                // Column names, types, nullability and key must equal PendingOperationEntity, or
                // Room's post-migration check rejects the table; sync_status defaults to
                // 'pending', the value PendingOperationDao's queries select, so a row written
                // without a status counts as queued.
                database.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `pending_operations` (
                        `id` TEXT NOT NULL,
                        `operation_type` TEXT NOT NULL,
                        `payload` TEXT NOT NULL,
                        `sync_status` TEXT NOT NULL DEFAULT 'pending',
                        `retry_count` INTEGER NOT NULL DEFAULT 0,
                        `failure_reason` TEXT,
                        `created_at` INTEGER NOT NULL,
                        `club_ids_json` TEXT NOT NULL DEFAULT '[]',
                        `latitude` REAL,
                        `longitude` REAL,
                        `location_name` TEXT,
                        PRIMARY KEY(`id`)
                    )
                    """.trimIndent()
                )
            }
        }

        /** V3 → V4: add cached_users table. */
        val MIGRATION_3_4 = object : Migration(3, 4) {
            // Creates the user table as it stood at version 4; body_fat is left out because
            // MIGRATION_6_7 adds it, and adding it here too would make that later ALTER fail on a
            // duplicate column.
            override fun migrate(database: SupportSQLiteDatabase) {
                // Flag columns are INTEGER because SQLite has no boolean type; google_connected
                // alone allows NULL, while the other flags default to 0.
                database.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `cached_users` (
                        `id` INTEGER NOT NULL,
                        `username` TEXT NOT NULL,
                        `email` TEXT NOT NULL,
                        `first_name` TEXT,
                        `last_name` TEXT,
                        `is_admin` INTEGER NOT NULL DEFAULT 0,
                        `club` INTEGER NOT NULL DEFAULT 0,
                        `is_trainer` INTEGER NOT NULL DEFAULT 0,
                        `strava_connected` INTEGER NOT NULL DEFAULT 0,
                        `google_connected` INTEGER,
                        `nationality` TEXT,
                        `weight` REAL,
                        `gender` TEXT,
                        `bike_type` TEXT,
                        `language` TEXT NOT NULL DEFAULT 'en',
                        `profile_picture` TEXT,
                        `strava_profile_picture` TEXT,
                        `google_picture` TEXT,
                        `cached_at` INTEGER NOT NULL,
                        PRIMARY KEY(`id`)
                    )
                    """.trimIndent()
                )
            }
        }

        /**
         * V4 → V5: add cached_group_rides, cached_conversations, cached_messages.
         */
        val MIGRATION_4_5 = object : Migration(4, 5) {
            // Adds three JSON-blob caches keyed by server id, each with cached_at, the column
            // their DAOs' deleteOlderThan compares against.
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `cached_group_rides` (
                        `ride_id` INTEGER NOT NULL,
                        `json_data` TEXT NOT NULL,
                        `cached_at` INTEGER NOT NULL,
                        PRIMARY KEY(`ride_id`)
                    )
                    """.trimIndent()
                )
                // conversation_id is the whole primary key, so inserting a conversation whose id
                // is already present replaces that row through ConversationDao's REPLACE strategy.
                database.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `cached_conversations` (
                        `conversation_id` INTEGER NOT NULL,
                        `json_data` TEXT NOT NULL,
                        `cached_at` INTEGER NOT NULL,
                        PRIMARY KEY(`conversation_id`)
                    )
                    """.trimIndent()
                )
                // Messages are keyed by message_id alone and conversation_id has no foreign key,
                // so deleting a conversation row leaves its messages until
                // MessageDao.deleteByConversation or an age purge removes them.
                database.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `cached_messages` (
                        `message_id` INTEGER NOT NULL,
                        `conversation_id` INTEGER NOT NULL,
                        `json_data` TEXT NOT NULL,
                        `cached_at` INTEGER NOT NULL,
                        PRIMARY KEY(`message_id`)
                    )
                    """.trimIndent()
                )
                // Room's default name for the entity's @Index on conversation_id.
                database.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_cached_messages_conversation_id` ON `cached_messages` (`conversation_id`)"
                )
            }
        }

        /**
         * V5 → V6: add cached_ai_sessions and cached_ai_messages tables.
         */
        val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `cached_ai_sessions` (
                        `session_id` INTEGER NOT NULL,
                        `json_data` TEXT NOT NULL,
                        `cached_at` INTEGER NOT NULL,
                        PRIMARY KEY(`session_id`)
                    )
                    """.trimIndent()
                )
                // message_id is TEXT here, unlike the INTEGER id of cached_messages, so the entity
                // key must be a String; session_id carries no foreign key, so removing a session
                // leaves its messages in place.
                database.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `cached_ai_messages` (
                        `message_id` TEXT NOT NULL,
                        `session_id` INTEGER NOT NULL,
                        `json_data` TEXT NOT NULL,
                        `cached_at` INTEGER NOT NULL,
                        PRIMARY KEY(`message_id`)
                    )
                    """.trimIndent()
                )
                // Serves the session_id filters in AiCacheDao.getMessagesBySession and
                // deleteSessionMessages; the name follows the same Room default as the
                // cached_messages index, and any other name fails Room's check.
                database.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_cached_ai_messages_session_id` ON `cached_ai_messages` (`session_id`)"
                )
            }
        }

        /** V6 → V7: add body_fat column to cached_users. */
        val MIGRATION_6_7 = object : Migration(6, 7) {
            // Uses ALTER TABLE rather than recreating the table, so cached profiles survive the
            // upgrade.
            override fun migrate(database: SupportSQLiteDatabase) {
                // SQLite cannot add a NOT NULL column without a default, so body_fat is a nullable
                // REAL and every existing row gets NULL, e.g. a profile cached at version 6 reads
                // back with no body fat until it is cached again.
                database.execSQL("ALTER TABLE cached_users ADD COLUMN body_fat REAL")
            }
        }
    }
}
