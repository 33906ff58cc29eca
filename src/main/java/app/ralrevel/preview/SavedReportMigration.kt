/*
 * Upgrades a Room database from schema 16 to 17 by creating the saved_report and
 * saved_report_target tables and their indexes. Each table is created before its indexes because
 * CREATE INDEX needs the table to exist.
 */
package app.ralrevel.preview

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

object SavedReportMigration : Migration(16, 17) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // The key (id, rev) allows several revisions per id. Foreign keys to entity are checked
        // only at commit, so a row may be inserted before its entity row in the same transaction.
        // The statement has no IF NOT EXISTS, so it throws if the table already exists.
        db.execSQL("CREATE TABLE saved_report (id BLOB NOT NULL,rev INTEGER NOT NULL,source_key BLOB NOT NULL,period TEXT NOT NULL,start_day TEXT NOT NULL,end_day TEXT NOT NULL,through INTEGER NOT NULL,zone TEXT NOT NULL,language TEXT NOT NULL,created_at INTEGER NOT NULL,state TEXT NOT NULL,owner_id BLOB NOT NULL,source_revision BLOB NOT NULL,snapshot_json BLOB NOT NULL,plan_json BLOB NOT NULL,result_hash BLOB NOT NULL,prepared_days INTEGER NOT NULL,uploaded_parts INTEGER NOT NULL,current_slide INTEGER NOT NULL,viewed INTEGER NOT NULL,ack_pending INTEGER NOT NULL,cancel_pending INTEGER NOT NULL,retry_id BLOB NOT NULL,clarifications_json BLOB NOT NULL,previous_id BLOB NOT NULL,error_code BLOB NOT NULL,server_version BLOB NOT NULL,source_changed INTEGER NOT NULL,previous_target BLOB,previous_status TEXT NOT NULL,previous_depth INTEGER NOT NULL,document_status TEXT NOT NULL,document BLOB NOT NULL,PRIMARY KEY(id,rev),FOREIGN KEY(id) REFERENCES entity(id) ON UPDATE NO ACTION ON DELETE NO ACTION DEFERRABLE INITIALLY DEFERRED,FOREIGN KEY(previous_target) REFERENCES entity(id) ON UPDATE NO ACTION ON DELETE NO ACTION DEFERRABLE INITIALLY DEFERRED)")
        db.execSQL("CREATE INDEX index_saved_report_previous_target ON saved_report(previous_target)")
        // With this column order, SQLite can match period and start_day exactly and return rows
        // already sorted by created_at, then id.
        db.execSQL("CREATE INDEX index_saved_report_period_start_day_created_at_id ON saved_report(period,start_day,created_at,id)")
        // Rows belong to one report revision and are numbered by ordinal. A null target is not
        // checked against entity.
        db.execSQL("CREATE TABLE saved_report_target (id BLOB NOT NULL,rev INTEGER NOT NULL,ordinal INTEGER NOT NULL,source_key BLOB,day TEXT,kind TEXT NOT NULL,target BLOB,status TEXT NOT NULL,PRIMARY KEY(id,rev,ordinal),FOREIGN KEY(id) REFERENCES entity(id) ON UPDATE NO ACTION ON DELETE NO ACTION DEFERRABLE INITIALLY DEFERRED,FOREIGN KEY(target) REFERENCES entity(id) ON UPDATE NO ACTION ON DELETE NO ACTION DEFERRABLE INITIALLY DEFERRED)")
        db.execSQL("CREATE INDEX index_saved_report_target_target ON saved_report_target(target)")
    }
}
