/*
 * Room migration from schema 3 to 4 that runs six SQL statements in order. It adds composite
 * indexes on code, raw_key and source for metric and collector_metric, then adds the usage_alias
 * column, backfills it and indexes it.
 */
package app.ralrevel.preview

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * v3→v4: adds lookup indexes and fills `usage_alias.source_key` from `anchor` without its last
 * 11 characters.
 */
internal object CollectorReviewMigration : Migration(3, 4) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("CREATE INDEX index_metric_code_raw_key_source ON metric(code,raw_key,source)")
        db.execSQL("CREATE INDEX index_collector_metric_code_raw_key_source ON collector_metric(code,raw_key,source)")
        db.execSQL("ALTER TABLE usage_alias ADD COLUMN source_key TEXT NOT NULL DEFAULT ''")
        // The UPDATE overwrites the '' default on every existing row. The source_key index is
        // created afterwards, so it is built once over the filled values.
        db.execSQL("UPDATE usage_alias SET source_key=substr(anchor,1,length(anchor)-11)")
        db.execSQL("CREATE INDEX index_usage_alias_source_key ON usage_alias(source_key)")
        db.execSQL("CREATE INDEX index_usage_alias_id ON usage_alias(id)")
    }
}
