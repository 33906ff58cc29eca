/*
 * Room migration from version 18 to 19 that adds a per-revision mode policy, desired boundaries
 * with bounds split into seconds and nanos, and drafts.
 */
package app.ralrevel.preview

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

object DayWindowMigration : Migration(18, 19) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Mode may be null here, unlike in desired_boundary.
        db.execSQL("CREATE TABLE boundary_policy(id BLOB NOT NULL,rev INTEGER NOT NULL,mode TEXT,PRIMARY KEY(id,rev))")
        db.execSQL("CREATE TABLE desired_boundary(id BLOB NOT NULL,rev INTEGER NOT NULL,day TEXT NOT NULL,start_s INTEGER NOT NULL,start_n INTEGER NOT NULL,end_s INTEGER NOT NULL,end_n INTEGER NOT NULL,zone TEXT NOT NULL,rule INTEGER NOT NULL,mode TEXT NOT NULL,PRIMARY KEY(id,rev))")
        // Keyed by day alone, so each day holds at most one draft.
        db.execSQL("CREATE TABLE boundary_draft(day TEXT NOT NULL,base_rev INTEGER NOT NULL,generation INTEGER NOT NULL,start TEXT NOT NULL,end TEXT NOT NULL,zone TEXT NOT NULL,start_offset TEXT NOT NULL,end_offset TEXT NOT NULL,mode TEXT NOT NULL,PRIMARY KEY(day))")
    }
}
