/*
 * Room migration from schema 4 to 5 that only creates empty tables and copies no rows. Every table
 * is keyed by (id,rev), with a position column added for ordered child rows. Each payload table
 * points at its parent by a foreign key on the same key, so a child row can exist only for an
 * event revision that has its parent row. All foreign keys are DEFERRABLE INITIALLY DEFERRED, so
 * when SQLite enforces them it checks them at commit rather than per statement, and rows can be
 * inserted in any order within one transaction.
 */
package app.ralrevel.preview

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

// Creates the core event table and its typed payload tables for schema version 5.
internal object CoreEventMigration : Migration(4,5){
  /**
   * Tables are created parent before child, so every REFERENCES target except entity is created
   * earlier in this method; core_event and meal_photo point at entity instead.
   */
  override fun migrate(db:SupportSQLiteDatabase){
    // Core event row; every payload table references it by (id,rev).
    db.execSQL("CREATE TABLE core_event(id BLOB NOT NULL,rev INTEGER NOT NULL,fields INTEGER NOT NULL,legacy_key BLOB,title BLOB,text BLOB,start_s INTEGER,start_n INTEGER,end_s INTEGER,end_n INTEGER,zone TEXT,origin BLOB,source_record BLOB,source_package BLOB,source_device BLOB,modified_s INTEGER,modified_n INTEGER,source_version INTEGER,source_revision INTEGER,updated_s INTEGER,updated_n INTEGER,received_s INTEGER,received_n INTEGER,start_offset INTEGER,end_offset INTEGER,PRIMARY KEY(id,rev),FOREIGN KEY(id) REFERENCES entity(id) DEFERRABLE INITIALLY DEFERRED)")

    // Sleep and exercise payloads with their ordered child rows.
    db.execSQL("CREATE TABLE sleep_event(id BLOB NOT NULL,rev INTEGER NOT NULL,fields INTEGER NOT NULL,stages INTEGER,PRIMARY KEY(id,rev),FOREIGN KEY(id,rev) REFERENCES core_event(id,rev) DEFERRABLE INITIALLY DEFERRED)")
    // Stages hang off sleep_event, not core_event, so a stage row needs a sleep_event row with the
    // same (id,rev); the key allows one row per position in each revision.
    db.execSQL("CREATE TABLE sleep_stage(id BLOB NOT NULL,rev INTEGER NOT NULL,position INTEGER NOT NULL,fields INTEGER NOT NULL,start_s INTEGER,start_n INTEGER,end_s INTEGER,end_n INTEGER,stage INTEGER,PRIMARY KEY(id,rev,position),FOREIGN KEY(id,rev) REFERENCES sleep_event(id,rev) DEFERRABLE INITIALLY DEFERRED)")
    // Alongside the laps and manual_workout columns, lap and manual rows are stored in the two
    // tables below, keyed to this row.
    db.execSQL("CREATE TABLE exercise_event(id BLOB NOT NULL,rev INTEGER NOT NULL,fields INTEGER NOT NULL,exercise_type INTEGER,laps INTEGER,manual_workout INTEGER,PRIMARY KEY(id,rev),FOREIGN KEY(id,rev) REFERENCES core_event(id,rev) DEFERRABLE INITIALLY DEFERRED)")
    // The key allows one row per position within an exercise revision.
    db.execSQL("CREATE TABLE exercise_lap(id BLOB NOT NULL,rev INTEGER NOT NULL,position INTEGER NOT NULL,fields INTEGER NOT NULL,start_s INTEGER,start_n INTEGER,end_s INTEGER,end_n INTEGER,meters INTEGER,PRIMARY KEY(id,rev,position),FOREIGN KEY(id,rev) REFERENCES exercise_event(id,rev) DEFERRABLE INITIALLY DEFERRED)")
    // Without a position column, the key allows at most one manual row per exercise revision.
    db.execSQL("CREATE TABLE exercise_manual(id BLOB NOT NULL,rev INTEGER NOT NULL,fields INTEGER NOT NULL,meters INTEGER,calories INTEGER,PRIMARY KEY(id,rev),FOREIGN KEY(id,rev) REFERENCES exercise_event(id,rev) DEFERRABLE INITIALLY DEFERRED)")

    // Meal payload with nutrition summary, photos, foods and analyses.
    db.execSQL("CREATE TABLE meal_event(id BLOB NOT NULL,rev INTEGER NOT NULL,fields INTEGER NOT NULL,meal INTEGER,PRIMARY KEY(id,rev),FOREIGN KEY(id,rev) REFERENCES core_event(id,rev) DEFERRABLE INITIALLY DEFERRED)")
    // Photos, foods and analyses are stored in the tables below, which all reference this row
    // rather than meal_event.
    db.execSQL("CREATE TABLE meal_nutrition(id BLOB NOT NULL,rev INTEGER NOT NULL,fields INTEGER NOT NULL,calories INTEGER,protein INTEGER,fat INTEGER,carbs INTEGER,portion_grams INTEGER,photos INTEGER,items INTEGER,analysis INTEGER,additional_analyses INTEGER,PRIMARY KEY(id,rev),FOREIGN KEY(id,rev) REFERENCES meal_event(id,rev) DEFERRABLE INITIALLY DEFERRED)")
    // The second foreign key makes each non-null file value match an entity id.
    db.execSQL("CREATE TABLE meal_photo(id BLOB NOT NULL,rev INTEGER NOT NULL,position INTEGER NOT NULL,fields INTEGER NOT NULL,file BLOB,name BLOB,PRIMARY KEY(id,rev,position),FOREIGN KEY(id,rev) REFERENCES meal_nutrition(id,rev) DEFERRABLE INITIALLY DEFERRED,FOREIGN KEY(file) REFERENCES entity(id) DEFERRABLE INITIALLY DEFERRED)")
    // SQLite does not index child foreign-key columns on its own, so without this index, finding
    // photos by file would scan the whole table.
    db.execSQL("CREATE INDEX index_meal_photo_file ON meal_photo(file)")
    db.execSQL("CREATE TABLE meal_food(id BLOB NOT NULL,rev INTEGER NOT NULL,position INTEGER NOT NULL,fields INTEGER NOT NULL,name BLOB,grams INTEGER,grams_min INTEGER,grams_max INTEGER,calories INTEGER,protein INTEGER,fat INTEGER,carbs INTEGER,PRIMARY KEY(id,rev,position),FOREIGN KEY(id,rev) REFERENCES meal_nutrition(id,rev) DEFERRABLE INITIALLY DEFERRED)")
    // Without a position column, the key allows at most one primary analysis per meal revision,
    // while meal_additional below holds any number by position.
    db.execSQL("CREATE TABLE meal_analysis(id BLOB NOT NULL,rev INTEGER NOT NULL,fields INTEGER NOT NULL,request_id BLOB,model BLOB,prompt_version BLOB,estimated_at BLOB,title BLOB,items INTEGER,PRIMARY KEY(id,rev),FOREIGN KEY(id,rev) REFERENCES meal_nutrition(id,rev) DEFERRABLE INITIALLY DEFERRED)")
    db.execSQL("CREATE TABLE meal_additional(id BLOB NOT NULL,rev INTEGER NOT NULL,position INTEGER NOT NULL,fields INTEGER NOT NULL,request_id BLOB,model BLOB,prompt_version BLOB,estimated_at BLOB,title BLOB,items INTEGER,PRIMARY KEY(id,rev,position),FOREIGN KEY(id,rev) REFERENCES meal_nutrition(id,rev) DEFERRABLE INITIALLY DEFERRED)")
    // These foods belong to the single meal_analysis row of the same (id,rev).
    db.execSQL("CREATE TABLE meal_analysis_food(id BLOB NOT NULL,rev INTEGER NOT NULL,position INTEGER NOT NULL,fields INTEGER NOT NULL,name BLOB,grams INTEGER,grams_min INTEGER,grams_max INTEGER,calories INTEGER,protein INTEGER,fat INTEGER,carbs INTEGER,PRIMARY KEY(id,rev,position),FOREIGN KEY(id,rev) REFERENCES meal_analysis(id,rev) DEFERRABLE INITIALLY DEFERRED)")
    // The foreign key uses all three columns of meal_additional's primary key, so rows (X,3,1,0)
    // and (X,3,1,1) are two foods of additional analysis (X,3,1), ordered by item_position.
    db.execSQL("CREATE TABLE meal_additional_food(id BLOB NOT NULL,rev INTEGER NOT NULL,position INTEGER NOT NULL,item_position INTEGER NOT NULL,fields INTEGER NOT NULL,name BLOB,grams INTEGER,grams_min INTEGER,grams_max INTEGER,calories INTEGER,protein INTEGER,fat INTEGER,carbs INTEGER,PRIMARY KEY(id,rev,position,item_position),FOREIGN KEY(id,rev,position) REFERENCES meal_additional(id,rev,position) DEFERRABLE INITIALLY DEFERRED)")

    // Calendar payload and its details.
    db.execSQL("CREATE TABLE calendar_event(id BLOB NOT NULL,rev INTEGER NOT NULL,fields INTEGER NOT NULL,calendar INTEGER,PRIMARY KEY(id,rev),FOREIGN KEY(id,rev) REFERENCES core_event(id,rev) DEFERRABLE INITIALLY DEFERRED)")
    // Without a position column, the key allows at most one detail row per calendar event
    // revision.
    db.execSQL("CREATE TABLE calendar_detail(id BLOB NOT NULL,rev INTEGER NOT NULL,fields INTEGER NOT NULL,calendar_id BLOB,name BLOB,color INTEGER,location BLOB,all_day_start BLOB,all_day_end BLOB,PRIMARY KEY(id,rev),FOREIGN KEY(id,rev) REFERENCES calendar_event(id,rev) DEFERRABLE INITIALLY DEFERRED)")
  }
}
