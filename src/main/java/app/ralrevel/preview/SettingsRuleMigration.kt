/*
 * Migrates the settings schema from version 13 to 14. It appends two nullable authored columns to
 * both settings tables, then rebuilds journal_settings and its three child tables by a rename,
 * create, copy and drop sequence. Finally it seeds a one-row baseline from collector_config. The
 * steps must run in this order, because each copy relies on the renamed table having the same
 * column order as its replacement.
 */
package app.ralrevel.preview

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Adds `authored_s`/`authored_n` to the settings tables, rebuilds `journal_settings` and its
 * child tables with the new schema, and seeds `settings_rule_baseline` from `collector_config`.
 */
object SettingsRuleMigration : Migration(13, 14) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Only journal_settings is rebuilt afterwards; desired_journal_settings keeps its existing
        // definition plus the two new columns.
        for (t in listOf("journal_settings", "desired_journal_settings")) {
            db.execSQL("ALTER TABLE $t ADD COLUMN authored_s INTEGER")
            db.execSQL("ALTER TABLE $t ADD COLUMN authored_n INTEGER")
        }
        // ADD COLUMN appends at the end, so the renamed table's column order matches the new
        // definition, and SELECT * copies values by position.
        db.execSQL("ALTER TABLE journal_settings RENAME TO journal_settings_before14")
        db.execSQL("CREATE TABLE IF NOT EXISTS journal_settings (id BLOB NOT NULL,rev INTEGER NOT NULL,source_key BLOB,group_similar INTEGER,rollover INTEGER,threshold INTEGER,source_mode TEXT NOT NULL,source_raw BLOB,calendar_mode BLOB,calendar_raw BLOB,names_raw BLOB,preferences_raw BLOB,appearance BLOB,theme BLOB,language BLOB,effective_language BLOB,zone BLOB,rule INTEGER NOT NULL,effective_s INTEGER,effective_n INTEGER,hydration_bytes INTEGER NOT NULL,authored_s INTEGER,authored_n INTEGER,PRIMARY KEY(id,rev),FOREIGN KEY(id) REFERENCES entity(id) ON UPDATE NO ACTION ON DELETE NO ACTION DEFERRABLE INITIALLY DEFERRED)")
        db.execSQL("INSERT INTO journal_settings SELECT * FROM journal_settings_before14")
        db.execSQL("DROP TABLE journal_settings_before14")
        db.execSQL("ALTER TABLE settings_source RENAME TO settings_source_before14")
        // The child tables are recreated so that their foreign keys name journal_settings again
        // after the parent's rename.
        db.execSQL("CREATE TABLE IF NOT EXISTS settings_source (id BLOB NOT NULL,rev INTEGER NOT NULL,ordinal INTEGER NOT NULL,origin TEXT NOT NULL,package BLOB,device BLOB,enabled INTEGER NOT NULL,PRIMARY KEY(id,rev,ordinal),FOREIGN KEY(id,rev) REFERENCES journal_settings(id,rev) ON UPDATE NO ACTION ON DELETE NO ACTION DEFERRABLE INITIALLY DEFERRED)")
        db.execSQL("INSERT INTO settings_source SELECT * FROM settings_source_before14")
        db.execSQL("DROP TABLE settings_source_before14")
        db.execSQL("ALTER TABLE settings_calendar RENAME TO settings_calendar_before14")
        // The foreign keys are deferred, so they are checked at commit and not while rows are
        // being copied.
        db.execSQL("CREATE TABLE IF NOT EXISTS settings_calendar (id BLOB NOT NULL,rev INTEGER NOT NULL,ordinal INTEGER NOT NULL,value BLOB NOT NULL,PRIMARY KEY(id,rev,ordinal),FOREIGN KEY(id,rev) REFERENCES journal_settings(id,rev) ON UPDATE NO ACTION ON DELETE NO ACTION DEFERRABLE INITIALLY DEFERRED)")
        db.execSQL("INSERT INTO settings_calendar SELECT * FROM settings_calendar_before14")
        db.execSQL("DROP TABLE settings_calendar_before14")
        db.execSQL("ALTER TABLE settings_name RENAME TO settings_name_before14")
        db.execSQL("CREATE TABLE IF NOT EXISTS settings_name (id BLOB NOT NULL,rev INTEGER NOT NULL,ordinal INTEGER NOT NULL,device BLOB NOT NULL,name BLOB NOT NULL,PRIMARY KEY(id,rev,ordinal),FOREIGN KEY(id,rev) REFERENCES journal_settings(id,rev) ON UPDATE NO ACTION ON DELETE NO ACTION DEFERRABLE INITIALLY DEFERRED)")
        db.execSQL("INSERT INTO settings_name SELECT * FROM settings_name_before14")
        db.execSQL("DROP TABLE settings_name_before14")
        db.execSQL("CREATE TABLE IF NOT EXISTS settings_rule_baseline(singleton INTEGER NOT NULL,zone TEXT NOT NULL,rollover INTEGER NOT NULL,rule INTEGER NOT NULL,PRIMARY KEY(singleton))")
        // If collector_config has no singleton=1 row, the baseline stays empty. OR IGNORE keeps
        // any existing singleton row, so a config with rollover 4 and rule 2 becomes (1, zone, 4,
        // 2) only when the baseline has no row yet.
        db.execSQL("INSERT OR IGNORE INTO settings_rule_baseline SELECT 1,zone,rollover,rule FROM collector_config WHERE singleton=1")
    }
}
