/*
 * Builds a version-1 database by hand with raw SQL in a private folder, then opens it through
 * DatabaseModule so the migrations run. The test checks that a table absent in version 1 is
 * usable, that a version-1 row survives, and that the schema ends at version 7.
 */
package org.bravorix.android.core.database

import android.content.Context
import android.content.ContextWrapper
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.bravorix.android.core.database.entity.PendingOperationEntity
import org.bravorix.android.core.di.DatabaseModule
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MigrationTest {
    /** The app's context with a databases folder of its own, away from the database the running app opens. */
    private val context = object : ContextWrapper(ApplicationProvider.getApplicationContext()) {
        // mkdirs makes sure the folder exists before SQLite creates the file in it.
        val dir = File(filesDir, "migration").apply { mkdirs() }
        // Every database path this context resolves lands in the private folder.
        override fun getDatabasePath(name: String) = File(dir, name)
        // Returning the wrapper keeps code that calls applicationContext on the private folder
        // instead of the real app's database path.
        override fun getApplicationContext(): Context = this
    }

    @Test
    fun aVersionOneDatabaseIsMigratedToSevenKeepingItsRows() {
        // The name has to match the file DatabaseModule opens, or it would create a new empty
        // database beside this one.
        SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("bravorix.db"), null).use { v1 ->
            v1.execSQL("CREATE TABLE `cached_sessions` (`local_id` INTEGER NOT NULL, `summary` TEXT, `message_count` INTEGER NOT NULL, `is_active` INTEGER NOT NULL, `recorded_at` INTEGER, `cached_at` INTEGER NOT NULL, PRIMARY KEY(`local_id`))")
            v1.execSQL("CREATE TABLE `cached_feed_items` (`stable_id` TEXT NOT NULL, `json_data` TEXT NOT NULL, `product_created_at` INTEGER NOT NULL, `cached_at` INTEGER NOT NULL, PRIMARY KEY(`stable_id`))")
            v1.execSQL("CREATE INDEX `index_cached_feed_items_product_created_at` ON `cached_feed_items` (`product_created_at`)")
            v1.execSQL("CREATE UNIQUE INDEX `index_cached_feed_items_stable_id` ON `cached_feed_items` (`stable_id`)")
            // The single row whose stable_id is checked after migration.
            v1.execSQL("INSERT INTO cached_feed_items VALUES ('post-7', '{}', 1, 2)")
            // Setting version writes user_version, which the opening code reads to start migrating
            // from 1.
            v1.version = 1
        }

        val db = DatabaseModule.provideAppDatabase(context)
        runBlocking {
            // The insert succeeds only if a migration created the pending-operations table.
            db.pendingOperationDao().insert(PendingOperationEntity(id = "a", operationType = "text_post", payload = "{}", createdAt = 1L))
            assertEquals("a", db.pendingOperationDao().getPending().single().id)
        }
        // If the row were lost, moveToFirst would be false and getString would throw, failing the
        // test.
        val kept = db.openHelper.readableDatabase.query("SELECT stable_id FROM cached_feed_items").use { it.moveToFirst(); it.getString(0) }
        assertEquals("post-7", kept)
        assertEquals(7, db.openHelper.readableDatabase.version)
        db.close()
    }
}
