/*
 * Moves the Room schema from version 5 to 6 only by creating indexes, so no table rows are
 * rewritten.
 */
package app.ralrevel.preview

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Adds the time-range indexes on `core_event`, `calendar_detail` and
 * `entry_override`.
 */
object CoreEventIndexMigration : Migration(5, 6) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Each index lists end columns before start columns, so a query filtering on end values
        // first can use the leading columns.
        db.execSQL("CREATE INDEX index_core_event_end_s_end_n_start_s_start_n_id_rev ON core_event(end_s,end_n,start_s,start_n,id,rev)")
        db.execSQL("CREATE INDEX index_calendar_detail_all_day_end_all_day_start_id_rev ON calendar_detail(all_day_end,all_day_start,id,rev)")
        db.execSQL("CREATE INDEX index_entry_override_time_set_historical_only_end_s_end_n_start_s_start_n_target_id_rev ON entry_override(time_set,historical_only,end_s,end_n,start_s,start_n,target,id,rev)")
    }
}
