/*
 * Moves the Room schema from version 25 to 26 by running two SQL statements in list order, the
 * table before the index that depends on it.
 */
package app.ralrevel.preview

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * v25 -> v26 creates the `story_job` table and its
 * owner/installation/scope/created_ms index.
 */

object StoryJobMigration : Migration(25, 26) {
    /**
     * IF NOT EXISTS lets these run without error when the table or index is already present; id is
     * the primary key, and the index puts created_ms last.
     */
    val STATEMENTS = listOf(
        "CREATE TABLE IF NOT EXISTS `story_job` (`id` TEXT NOT NULL, `owner` TEXT NOT NULL, `installation` TEXT NOT NULL, `scope` TEXT NOT NULL, `period` TEXT NOT NULL, `start_day` TEXT NOT NULL, `end_day` TEXT NOT NULL, `body` TEXT NOT NULL, `status` TEXT NOT NULL, `error` TEXT, `prepared` INTEGER NOT NULL, `total` INTEGER NOT NULL, `report_id` TEXT, `report_rev` INTEGER, `previous` TEXT, `acked` INTEGER NOT NULL, `retry` TEXT NOT NULL, `process` TEXT NOT NULL, `created_ms` INTEGER NOT NULL, `updated_ms` INTEGER NOT NULL, PRIMARY KEY(`id`))",
        "CREATE INDEX IF NOT EXISTS `index_story_job_owner_installation_scope_created_ms` ON `story_job` (`owner`, `installation`, `scope`, `created_ms`)",
    )

    override fun migrate(db: SupportSQLiteDatabase) {
        // Each statement runs in turn on the given database; if one throws, migrate stops there
        // and the error propagates.
        STATEMENTS.forEach(db::execSQL)
    }
}
