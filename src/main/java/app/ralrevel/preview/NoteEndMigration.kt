package app.ralrevel.preview

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

// v28 -> v29: adds the nullable note end columns to `note`, the end flag and end to `overlay`, and the
// note end columns to `sync`. All additive ALTER TABLE ADD COLUMN.
object NoteEndMigration : Migration(28, 29) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // The end columns are nullable, so existing notes come through with no end.
        db.execSQL("ALTER TABLE `note` ADD COLUMN `end_s` INTEGER")
        db.execSQL("ALTER TABLE `note` ADD COLUMN `end_n` INTEGER")
        // SQLite needs a default to add a NOT NULL column. Existing overlays read 0 here.
        db.execSQL("ALTER TABLE `overlay` ADD COLUMN `end_set` INTEGER NOT NULL DEFAULT 0")
        db.execSQL("ALTER TABLE `overlay` ADD COLUMN `end_s` INTEGER")
        db.execSQL("ALTER TABLE `overlay` ADD COLUMN `end_n` INTEGER")
        // Existing sync rows start at 0.
        db.execSQL("ALTER TABLE `sync` ADD COLUMN `note_ends` INTEGER NOT NULL DEFAULT 0")
        db.execSQL("ALTER TABLE `sync` ADD COLUMN `note_ends_after` TEXT")
    }
}
