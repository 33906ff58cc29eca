/*
 * Moves the schema from version 22 to 23 by adding a nullable source_context BLOB column to four
 * memory tables.
 */
package app.ralrevel.preview

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

object MemorySourceContextMigration : Migration(22, 23) {
    override fun migrate(db: SupportSQLiteDatabase) {
        listOf("memory_note", "memory_revision", "desired_memory_note", "draft_memory_note").forEach {
            db.execSQL("ALTER TABLE `$it` ADD COLUMN `source_context` BLOB")
        }
    }
}
