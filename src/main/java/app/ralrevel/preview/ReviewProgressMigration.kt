package app.ralrevel.preview

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Миграция 29→30: локальные пометки этапов запроса к помощнику (ReviewProgress.kt) —
 * nullable-колонки времени в assistant_request.
 */
internal object ReviewProgressMigration: Migration(29, 30) {
    override fun migrate(db:SupportSQLiteDatabase) {
        // SQLite's ALTER TABLE adds one column per statement; existing rows get null, read as
        // stage not reached.
        for (col in listOf("upload_ms", "received_ms", "collecting_ms", "provider_sent_ms"))
            db.execSQL("ALTER TABLE assistant_request ADD COLUMN $col INTEGER")
    }
}
