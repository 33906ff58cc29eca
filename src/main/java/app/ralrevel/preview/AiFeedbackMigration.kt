package app.ralrevel.preview

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * The 24→25 migration: creates the `ai_feedback` table and its index on
 * `message`.
 */
object AiFeedbackMigration : Migration(24, 25) {
 // CREATE -> INDEX: the table first, then its index
 val STATEMENTS = listOf(
  "CREATE TABLE IF NOT EXISTS `ai_feedback` (`id` TEXT NOT NULL, `owner` TEXT NOT NULL, `scope` TEXT NOT NULL, `installation` TEXT NOT NULL, `message` BLOB NOT NULL, `message_rev` INTEGER NOT NULL, `purpose` TEXT NOT NULL, `day` TEXT NOT NULL, `body` TEXT NOT NULL, `status` TEXT NOT NULL, `error` TEXT, `received_at` TEXT, `process` TEXT NOT NULL, `created_ms` INTEGER NOT NULL, `updated_ms` INTEGER NOT NULL, PRIMARY KEY(`id`))",
  "CREATE INDEX IF NOT EXISTS `index_ai_feedback_message` ON `ai_feedback` (`message`)",
 )

 /**
  * Room calls this only when upgrading a version 24 database to 25.
  */
 override fun migrate(db: SupportSQLiteDatabase) {
 // Runs in list order, because the index statement needs the table to exist first; IF NOT EXISTS
 // lets either statement run again without failing.
 for (s in STATEMENTS) db.execSQL(s)
 }
}
