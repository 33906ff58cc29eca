package app.ralrevel.preview

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Миграция 30 → 31: добавляет колонки `food_type` и `input_source` в обе таблицы еды.
 */
object FoodTypeMigration : Migration(30, 31) {
    override fun migrate(db: SupportSQLiteDatabase) {
        for (table in listOf("core_author_food", "desired_author_food")) {
            // The columns are nullable with no default, so existing rows read NULL for both.
            db.execSQL("ALTER TABLE $table ADD COLUMN food_type TEXT")
            db.execSQL("ALTER TABLE $table ADD COLUMN input_source TEXT")
        }
    }
}
