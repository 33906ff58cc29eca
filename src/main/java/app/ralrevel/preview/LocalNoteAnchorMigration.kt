/*
 * Moves the Room schema from version 27 to 28 by creating the local_note_anchor table, keyed by
 * its binary id.
 */
package app.ralrevel.preview

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

object LocalNoteAnchorMigration : Migration(27, 28) {
    override fun migrate(db: SupportSQLiteDatabase) { db.execSQL(CREATE) }

    /**
     * IF NOT EXISTS lets the migration run without failing when the table is already there.
     */
    const val CREATE = "CREATE TABLE IF NOT EXISTS `local_note_anchor` (`id` BLOB NOT NULL, " +
        "`day` TEXT NOT NULL, " +
        "`at_s` INTEGER NOT NULL, " +
        "`at_n` INTEGER NOT NULL, " +
        "`zone` TEXT NOT NULL, PRIMARY KEY(`id`))"
}
