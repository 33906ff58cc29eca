/*
 * Upgrades the Room database from schema version 21 to 22 by creating two tables and three indexes
 * in one migrate call. Every statement uses IF NOT EXISTS, so a database that already has any of
 * these objects keeps them unchanged and the migration does not fail.
 */
package app.ralrevel.preview

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Room runs this object only for the step from stored version 21 to target version 22.
 */
object AssistantMigration : Migration(21, 22) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // The primary key is the pair (id, rev), so one id can have several rows as long as each
        // rev differs.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS `desired_conversation_message` (" +
                "`id` BLOB NOT NULL, " +
                "`rev` INTEGER NOT NULL, " +
                "`source_key` BLOB NOT NULL, " +
                "`day` TEXT NOT NULL, " +
                "`text` BLOB, " +
                "`created_ms` INTEGER NOT NULL, " +
                "`source_order` INTEGER NOT NULL, " +
                "`author` TEXT NOT NULL, " +
                "`purpose` TEXT NOT NULL, " +
                "`reply_key` BLOB, " +
                "`reply_to` BLOB, " +
                "PRIMARY KEY(`id`, `rev`)" +
                ")",
        )
        // The columns follow the order day, created_ms, source_order, id, so a lookup that filters
        // by day and sorts by the other three can read rows straight from the index.
        db.execSQL(
            "CREATE INDEX IF NOT EXISTS " +
                "`index_desired_conversation_message_day_created_ms_source_order_id` " +
                "ON `desired_conversation_message` (`day`, `created_ms`, `source_order`, `id`)",
        )
        // Only error, reply, context_head and context_sha may be null, and retry is stored as an
        // INTEGER.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS `assistant_request` (" +
                "`id` TEXT NOT NULL, " +
                "`message` BLOB NOT NULL, " +
                "`purpose` TEXT NOT NULL, " +
                "`day` TEXT NOT NULL, " +
                "`text_sha` TEXT NOT NULL, " +
                "`status` TEXT NOT NULL, " +
                "`error` TEXT, " +
                "`reply` BLOB, " +
                "`process` TEXT NOT NULL, " +
                "`retry` INTEGER NOT NULL, " +
                "`context_head` INTEGER, " +
                "`context_sha` TEXT, " +
                "`created_ms` INTEGER NOT NULL, " +
                "`updated_ms` INTEGER NOT NULL, " +
                "PRIMARY KEY(`id`)" +
                ")",
        )
        // Because this index is unique on message, inserting a second row with the same message
        // bytes breaks the constraint.
        db.execSQL(
            "CREATE UNIQUE INDEX IF NOT EXISTS `index_assistant_request_message` " +
                "ON `assistant_request` (`message`)",
        )
        db.execSQL(
            "CREATE INDEX IF NOT EXISTS `index_assistant_request_status` " +
                "ON `assistant_request` (`status`)",
        )
    }
}
