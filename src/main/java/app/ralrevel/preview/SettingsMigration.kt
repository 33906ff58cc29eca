/*
 * Room migration from schema 12 to 13 that creates settings tables in pairs: a current table and a
 * desired_ table with identical columns. Rows are keyed by id and rev, and the list tables add an
 * ordinal so one revision can hold an ordered list. settings_patch stands apart and is keyed only
 * by generation.
 */
package app.ralrevel.preview

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/** Adds the settings tables. */
object SettingsMigration : Migration(12, 13) {
    /**
     * IF NOT EXISTS lets these statements rerun without failing when a table is already there, but
     * an existing table keeps its old columns.
     */
    override fun migrate(db: SupportSQLiteDatabase) {
        // Holds one settings row per id and revision, where only source_mode, rule and
        // hydration_bytes are NOT NULL, so every other setting may be absent.
        db.execSQL("CREATE TABLE IF NOT EXISTS journal_settings (id BLOB NOT NULL,rev INTEGER NOT NULL,source_key BLOB,group_similar INTEGER,rollover INTEGER,threshold INTEGER,source_mode TEXT NOT NULL,source_raw BLOB,calendar_mode BLOB,calendar_raw BLOB,names_raw BLOB,preferences_raw BLOB,appearance BLOB,theme BLOB,language BLOB,effective_language BLOB,zone BLOB,rule INTEGER NOT NULL,effective_s INTEGER,effective_n INTEGER,hydration_bytes INTEGER NOT NULL,PRIMARY KEY(id,rev))")
        db.execSQL("CREATE TABLE IF NOT EXISTS desired_journal_settings (id BLOB NOT NULL,rev INTEGER NOT NULL,source_key BLOB,group_similar INTEGER,rollover INTEGER,threshold INTEGER,source_mode TEXT NOT NULL,source_raw BLOB,calendar_mode BLOB,calendar_raw BLOB,names_raw BLOB,preferences_raw BLOB,appearance BLOB,theme BLOB,language BLOB,effective_language BLOB,zone BLOB,rule INTEGER NOT NULL,effective_s INTEGER,effective_n INTEGER,hydration_bytes INTEGER NOT NULL,PRIMARY KEY(id,rev))")
        // Ordered source list for each revision, where ordinal keeps the entries of one (id, rev)
        // distinct and in order.
        db.execSQL("CREATE TABLE IF NOT EXISTS settings_source (id BLOB NOT NULL,rev INTEGER NOT NULL,ordinal INTEGER NOT NULL,origin TEXT NOT NULL,package BLOB,device BLOB,enabled INTEGER NOT NULL,PRIMARY KEY(id,rev,ordinal))")
        db.execSQL("CREATE TABLE IF NOT EXISTS desired_settings_source (id BLOB NOT NULL,rev INTEGER NOT NULL,ordinal INTEGER NOT NULL,origin TEXT NOT NULL,package BLOB,device BLOB,enabled INTEGER NOT NULL,PRIMARY KEY(id,rev,ordinal))")
        db.execSQL("CREATE TABLE IF NOT EXISTS settings_calendar (id BLOB NOT NULL,rev INTEGER NOT NULL,ordinal INTEGER NOT NULL,value BLOB NOT NULL,PRIMARY KEY(id,rev,ordinal))")
        db.execSQL("CREATE TABLE IF NOT EXISTS desired_settings_calendar (id BLOB NOT NULL,rev INTEGER NOT NULL,ordinal INTEGER NOT NULL,value BLOB NOT NULL,PRIMARY KEY(id,rev,ordinal))")
        db.execSQL("CREATE TABLE IF NOT EXISTS settings_name (id BLOB NOT NULL,rev INTEGER NOT NULL,ordinal INTEGER NOT NULL,device BLOB NOT NULL,name BLOB NOT NULL,PRIMARY KEY(id,rev,ordinal))")
        db.execSQL("CREATE TABLE IF NOT EXISTS desired_settings_name (id BLOB NOT NULL,rev INTEGER NOT NULL,ordinal INTEGER NOT NULL,device BLOB NOT NULL,name BLOB NOT NULL,PRIMARY KEY(id,rev,ordinal))")
        // Stores one mask integer per generation.
        db.execSQL("CREATE TABLE IF NOT EXISTS settings_patch (generation INTEGER NOT NULL,mask INTEGER NOT NULL,PRIMARY KEY(generation))")
    }
}
