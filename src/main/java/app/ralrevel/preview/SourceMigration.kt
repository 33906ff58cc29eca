/*
 * Upgrades the Room database from schema version 8 to 9. It creates desired_* twins of the event
 * tables, bookkeeping tables for pending source changes, metadata and exercise detail tables in
 * base and desired pairs, and their indexes. After that it builds the live_* views. The desired_*
 * tables are keyed by (id,rev) like their base counterparts, and source_pending holds at most one
 * row per id naming the generation that is waiting to sync. The views use that row to choose
 * between base and desired data. Statements run through execSQL in order, and views(db) comes
 * last, after the tables the views read.
 */
package app.ralrevel.preview

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Room calls migrate for an upgrade from 8 to 9; a longer upgrade path chains this object with
 * other Migration objects.
 */
object SourceMigration : Migration(8, 9) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // The key (id,rev) lets several revisions of one id sit side by side; all event attributes
        // are nullable and only id, rev and fields are required.
        db.execSQL("CREATE TABLE desired_core_event(id BLOB NOT NULL,rev INTEGER NOT NULL,fields INTEGER NOT NULL,legacy_key BLOB,title BLOB,text BLOB,start_s INTEGER,start_n INTEGER,end_s INTEGER,end_n INTEGER,zone TEXT,origin BLOB,source_record BLOB,source_package BLOB,source_device BLOB,modified_s INTEGER,modified_n INTEGER,source_version INTEGER,source_revision INTEGER,updated_s INTEGER,updated_n INTEGER,received_s INTEGER,received_n INTEGER,start_offset INTEGER,end_offset INTEGER,PRIMARY KEY(id,rev))")
        // DEFERRABLE INITIALLY DEFERRED moves the foreign-key check to commit, so within one
        // transaction a child row can be written before its desired_core_event parent; SQLite
        // checks it only when foreign-key enforcement is switched on.
        db.execSQL("CREATE TABLE desired_sleep_event(id BLOB NOT NULL,rev INTEGER NOT NULL,fields INTEGER NOT NULL,stages INTEGER,PRIMARY KEY(id,rev),FOREIGN KEY(id,rev) REFERENCES desired_core_event(id,rev) DEFERRABLE INITIALLY DEFERRED)")
        // Ordered child lists add position as a third key column, so each (id,rev) holds at most
        // one row per position; stages reference the sleep event, not the core event, which makes
        // a three-level chain.
        db.execSQL("CREATE TABLE desired_sleep_stage(id BLOB NOT NULL,rev INTEGER NOT NULL,position INTEGER NOT NULL,fields INTEGER NOT NULL,start_s INTEGER,start_n INTEGER,end_s INTEGER,end_n INTEGER,stage INTEGER,PRIMARY KEY(id,rev,position),FOREIGN KEY(id,rev) REFERENCES desired_sleep_event(id,rev) DEFERRABLE INITIALLY DEFERRED)")
        db.execSQL("CREATE TABLE desired_exercise_event(id BLOB NOT NULL,rev INTEGER NOT NULL,fields INTEGER NOT NULL,exercise_type INTEGER,laps INTEGER,manual_workout INTEGER,PRIMARY KEY(id,rev),FOREIGN KEY(id,rev) REFERENCES desired_core_event(id,rev) DEFERRABLE INITIALLY DEFERRED)")
        db.execSQL("CREATE TABLE desired_exercise_lap(id BLOB NOT NULL,rev INTEGER NOT NULL,position INTEGER NOT NULL,fields INTEGER NOT NULL,start_s INTEGER,start_n INTEGER,end_s INTEGER,end_n INTEGER,meters INTEGER,PRIMARY KEY(id,rev,position),FOREIGN KEY(id,rev) REFERENCES desired_exercise_event(id,rev) DEFERRABLE INITIALLY DEFERRED)")
        db.execSQL("CREATE TABLE desired_exercise_manual(id BLOB NOT NULL,rev INTEGER NOT NULL,fields INTEGER NOT NULL,meters INTEGER,calories INTEGER,PRIMARY KEY(id,rev),FOREIGN KEY(id,rev) REFERENCES desired_exercise_event(id,rev) DEFERRABLE INITIALLY DEFERRED)")
        db.execSQL("CREATE TABLE desired_calendar_event(id BLOB NOT NULL,rev INTEGER NOT NULL,fields INTEGER NOT NULL,calendar INTEGER,PRIMARY KEY(id,rev),FOREIGN KEY(id,rev) REFERENCES desired_core_event(id,rev) DEFERRABLE INITIALLY DEFERRED)")
        db.execSQL("CREATE TABLE desired_calendar_detail(id BLOB NOT NULL,rev INTEGER NOT NULL,fields INTEGER NOT NULL,calendar_id BLOB,name BLOB,color INTEGER,location BLOB,all_day_start BLOB,all_day_end BLOB,PRIMARY KEY(id,rev),FOREIGN KEY(id,rev) REFERENCES desired_calendar_event(id,rev) DEFERRABLE INITIALLY DEFERRED)")
        // This index goes on the core_event table, not a desired one, so lookups by source_record,
        // origin and source_package work on synced data too; with id as the last column, queries
        // that need only the id can be answered from the index.
        db.execSQL("CREATE INDEX index_core_event_source_record_origin_source_package_id ON core_event(source_record,origin,source_package,id)")
        db.execSQL("CREATE INDEX index_desired_core_event_source_record_origin_source_package_id ON desired_core_event(source_record,origin,source_package,id)")
        // Leading with the end pair lets a query bounded on end seek directly; the start pair, id
        // and rev follow so matching rows can be filtered and ordered from the index alone.
        db.execSQL("CREATE INDEX index_desired_core_event_end_s_end_n_start_s_start_n_id_rev ON desired_core_event(end_s,end_n,start_s,start_n,id,rev)")
        // Same layout as the event time index, with the all-day end leading and the all-day start
        // after it.
        db.execSQL("CREATE INDEX index_desired_calendar_detail_all_day_end_all_day_start_id_rev ON desired_calendar_detail(all_day_end,all_day_start,id,rev)")
        // The key is id alone, so a newer pending change for an id must replace the existing row
        // rather than add a second one; the views take generation as the desired revision to show
        // and treat any status other than 'synced' as pending.
        db.execSQL("CREATE TABLE source_pending(id BLOB NOT NULL,kind TEXT NOT NULL,generation INTEGER NOT NULL,base_rev INTEGER NOT NULL,deleted INTEGER NOT NULL,status TEXT NOT NULL,digest TEXT NOT NULL,PRIMARY KEY(id))")
        db.execSQL("CREATE INDEX index_source_pending_status ON source_pending(status)")
        // seq alone is the key, so one id may appear many times with different generations; the
        // index on id serves lookups by id.
        db.execSQL("CREATE TABLE source_ref(seq INTEGER NOT NULL,id BLOB NOT NULL,generation INTEGER NOT NULL,PRIMARY KEY(seq))")
        db.execSQL("CREATE INDEX index_source_ref_id ON source_ref(id)")
        db.execSQL("CREATE TABLE calendar_selection(id TEXT NOT NULL,PRIMARY KEY(id))")
        // All three columns form the key, so recording the same kind, raw value and reason twice
        // hits the primary key instead of adding a duplicate row.
        db.execSQL("CREATE TABLE source_issue(kind TEXT NOT NULL,raw BLOB NOT NULL,reason TEXT NOT NULL,PRIMARY KEY(kind,raw,reason))")

        // The base table references core_event and the desired one references desired_core_event;
        // recording_method is the only required attribute.
        db.execSQL("CREATE TABLE health_metadata(id BLOB NOT NULL,rev INTEGER NOT NULL,client_id BLOB,recording_method INTEGER NOT NULL,manufacturer BLOB,model BLOB,device_type INTEGER,PRIMARY KEY(id,rev),FOREIGN KEY(id,rev) REFERENCES core_event(id,rev) DEFERRABLE INITIALLY DEFERRED)")
        db.execSQL("CREATE TABLE desired_health_metadata(id BLOB NOT NULL,rev INTEGER NOT NULL,client_id BLOB,recording_method INTEGER NOT NULL,manufacturer BLOB,model BLOB,device_type INTEGER,PRIMARY KEY(id,rev),FOREIGN KEY(id,rev) REFERENCES desired_core_event(id,rev) DEFERRABLE INITIALLY DEFERRED)")
        // segments_set, planned_set and route_set are NOT NULL, while planned_id and route_state
        // may be null.
        db.execSQL("CREATE TABLE exercise_extra(id BLOB NOT NULL,rev INTEGER NOT NULL,segments_set INTEGER NOT NULL,planned_set INTEGER NOT NULL,planned_id BLOB,route_set INTEGER NOT NULL,route_state TEXT,PRIMARY KEY(id,rev),FOREIGN KEY(id,rev) REFERENCES core_event(id,rev) DEFERRABLE INITIALLY DEFERRED)")
        db.execSQL("CREATE TABLE desired_exercise_extra(id BLOB NOT NULL,rev INTEGER NOT NULL,segments_set INTEGER NOT NULL,planned_set INTEGER NOT NULL,planned_id BLOB,route_set INTEGER NOT NULL,route_state TEXT,PRIMARY KEY(id,rev),FOREIGN KEY(id,rev) REFERENCES desired_core_event(id,rev) DEFERRABLE INITIALLY DEFERRED)")
        // Segments are ordered by position within an (id,rev); unlike the lap and stage tables
        // above, every time column here is NOT NULL.
        db.execSQL("CREATE TABLE exercise_segment(id BLOB NOT NULL,rev INTEGER NOT NULL,position INTEGER NOT NULL,start_s INTEGER NOT NULL,start_n INTEGER NOT NULL,end_s INTEGER NOT NULL,end_n INTEGER NOT NULL,segment_type INTEGER NOT NULL,repetitions INTEGER NOT NULL,PRIMARY KEY(id,rev,position),FOREIGN KEY(id,rev) REFERENCES core_event(id,rev) DEFERRABLE INITIALLY DEFERRED)")
        db.execSQL("CREATE TABLE desired_exercise_segment(id BLOB NOT NULL,rev INTEGER NOT NULL,position INTEGER NOT NULL,start_s INTEGER NOT NULL,start_n INTEGER NOT NULL,end_s INTEGER NOT NULL,end_n INTEGER NOT NULL,segment_type INTEGER NOT NULL,repetitions INTEGER NOT NULL,PRIMARY KEY(id,rev,position),FOREIGN KEY(id,rev) REFERENCES desired_core_event(id,rev) DEFERRABLE INITIALLY DEFERRED)")
        // Each route point requires a time pair, latitude and longitude, while altitude,
        // horizontal and vertical may be null.
        db.execSQL("CREATE TABLE exercise_route(id BLOB NOT NULL,rev INTEGER NOT NULL,position INTEGER NOT NULL,at_s INTEGER NOT NULL,at_n INTEGER NOT NULL,latitude INTEGER NOT NULL,longitude INTEGER NOT NULL,altitude INTEGER,horizontal INTEGER,vertical INTEGER,PRIMARY KEY(id,rev,position),FOREIGN KEY(id,rev) REFERENCES core_event(id,rev) DEFERRABLE INITIALLY DEFERRED)")
        db.execSQL("CREATE TABLE desired_exercise_route(id BLOB NOT NULL,rev INTEGER NOT NULL,position INTEGER NOT NULL,at_s INTEGER NOT NULL,at_n INTEGER NOT NULL,latitude INTEGER NOT NULL,longitude INTEGER NOT NULL,altitude INTEGER,horizontal INTEGER,vertical INTEGER,PRIMARY KEY(id,rev,position),FOREIGN KEY(id,rev) REFERENCES desired_core_event(id,rev) DEFERRABLE INITIALLY DEFERRED)")

        // The views are created after every table above.
        views(db)
    }

    // Each live_* view shows the synced row unless a not-yet-synced pending change exists, in which case the desired_* row is shown instead.
    fun views(db: SupportSQLiteDatabase) {
        // The second branch builds an entity row from the pending record, putting generation in
        // the third position. The LEFT JOIN keeps ids that have no entity row yet; for those,
        // hidden, commit_no and ordinal read 0, and hidden_s and hidden_n read null. UNION ALL
        // matches columns by position, so entity's column order must match this list.
        db.execSQL("CREATE VIEW live_entity AS SELECT e.* FROM entity e WHERE NOT EXISTS(SELECT 1 FROM source_pending p WHERE p.id=e.id AND p.status<>'synced') UNION ALL SELECT p.id,p.kind,p.generation,p.deleted,coalesce(e.hidden,0),coalesce(e.commit_no,0),coalesce(e.ordinal,0),e.hidden_s,e.hidden_n FROM source_pending p LEFT JOIN entity e ON e.id=p.id WHERE p.status<>'synced'")
        // From core_event only the revision named in entity is taken, and from desired_core_event
        // only the one named by p.generation. Example: entity holds A at rev 3, core_event has
        // (A,2) and (A,3), and source_pending has A at generation 5 with a status other than
        // 'synced'. The view then yields desired (A,5) alone; once the status becomes 'synced', it
        // yields core (A,3). If no desired row has rev 5, A is absent while the change is pending.
        db.execSQL("CREATE VIEW live_core_event AS SELECT x.* FROM core_event x JOIN entity e ON e.id=x.id AND e.rev=x.rev WHERE NOT EXISTS(SELECT 1 FROM source_pending p WHERE p.id=x.id AND p.status<>'synced') UNION ALL SELECT x.* FROM desired_core_event x JOIN source_pending p ON p.id=x.id AND p.generation=x.rev WHERE p.status<>'synced'")
        db.execSQL("CREATE VIEW live_sleep_event AS SELECT x.* FROM sleep_event x JOIN entity e ON e.id=x.id AND e.rev=x.rev WHERE NOT EXISTS(SELECT 1 FROM source_pending p WHERE p.id=x.id AND p.status<>'synced') UNION ALL SELECT x.* FROM desired_sleep_event x JOIN source_pending p ON p.id=x.id AND p.generation=x.rev WHERE p.status<>'synced'")
        db.execSQL("CREATE VIEW live_sleep_stage AS SELECT x.* FROM sleep_stage x JOIN entity e ON e.id=x.id AND e.rev=x.rev WHERE NOT EXISTS(SELECT 1 FROM source_pending p WHERE p.id=x.id AND p.status<>'synced') UNION ALL SELECT x.* FROM desired_sleep_stage x JOIN source_pending p ON p.id=x.id AND p.generation=x.rev WHERE p.status<>'synced'")
        db.execSQL("CREATE VIEW live_exercise_event AS SELECT x.* FROM exercise_event x JOIN entity e ON e.id=x.id AND e.rev=x.rev WHERE NOT EXISTS(SELECT 1 FROM source_pending p WHERE p.id=x.id AND p.status<>'synced') UNION ALL SELECT x.* FROM desired_exercise_event x JOIN source_pending p ON p.id=x.id AND p.generation=x.rev WHERE p.status<>'synced'")
        db.execSQL("CREATE VIEW live_exercise_lap AS SELECT x.* FROM exercise_lap x JOIN entity e ON e.id=x.id AND e.rev=x.rev WHERE NOT EXISTS(SELECT 1 FROM source_pending p WHERE p.id=x.id AND p.status<>'synced') UNION ALL SELECT x.* FROM desired_exercise_lap x JOIN source_pending p ON p.id=x.id AND p.generation=x.rev WHERE p.status<>'synced'")
        db.execSQL("CREATE VIEW live_exercise_manual AS SELECT x.* FROM exercise_manual x JOIN entity e ON e.id=x.id AND e.rev=x.rev WHERE NOT EXISTS(SELECT 1 FROM source_pending p WHERE p.id=x.id AND p.status<>'synced') UNION ALL SELECT x.* FROM desired_exercise_manual x JOIN source_pending p ON p.id=x.id AND p.generation=x.rev WHERE p.status<>'synced'")
        db.execSQL("CREATE VIEW live_calendar_event AS SELECT x.* FROM calendar_event x JOIN entity e ON e.id=x.id AND e.rev=x.rev WHERE NOT EXISTS(SELECT 1 FROM source_pending p WHERE p.id=x.id AND p.status<>'synced') UNION ALL SELECT x.* FROM desired_calendar_event x JOIN source_pending p ON p.id=x.id AND p.generation=x.rev WHERE p.status<>'synced'")
        // Both branches select x.*, so calendar_detail and desired_calendar_detail must keep the
        // same column count and order, as must every other base and desired pair used by these
        // views.
        db.execSQL("CREATE VIEW live_calendar_detail AS SELECT x.* FROM calendar_detail x JOIN entity e ON e.id=x.id AND e.rev=x.rev WHERE NOT EXISTS(SELECT 1 FROM source_pending p WHERE p.id=x.id AND p.status<>'synced') UNION ALL SELECT x.* FROM desired_calendar_detail x JOIN source_pending p ON p.id=x.id AND p.generation=x.rev WHERE p.status<>'synced'")
    }
}
