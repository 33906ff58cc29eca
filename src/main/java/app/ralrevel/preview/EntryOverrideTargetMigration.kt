package app.ralrevel.preview

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * 31 → 34. CoreDayReader reads entry_override `INDEXED BY index_entry_override_target`, and no
 * earlier step creates that index; every other table, column and index the code reads already
 * exists at 31. So one step covers the three versions.
 */
object EntryOverrideTargetMigration : Migration(31, 34) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_entry_override_target` ON `entry_override` (`target`)")
    }
}
