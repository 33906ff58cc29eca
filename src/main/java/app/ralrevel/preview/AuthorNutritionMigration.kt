/*
 * Room migration from 7 to 8 adds a nullable totals_manual column to both revision tables, so
 * existing rows get NULL.
 */
package app.ralrevel.preview

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/** Ручные итоги: nullable-флаг totals_manual в обеих таблицах автора. */
internal object AuthorNutritionMigration : Migration(7, 8) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE core_author ADD COLUMN totals_manual INTEGER")
        // Keeps desired_author's columns identical to core_author's.
        db.execSQL("ALTER TABLE desired_author ADD COLUMN totals_manual INTEGER")
    }
}
