/*
 * Upgrades the database from schema 9 to 10 by creating the profile, goal and measurement tables,
 * each paired with a desired_ twin, plus the personal_intent queue and its indexes. Every data
 * table is keyed by (id, rev), so each revision of an id is its own row. Only the personal_ tables
 * and manual_measurement reference entity(id), with a foreign key deferred until commit.
 */
package app.ralrevel.preview

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

object PersonalMigration : Migration(9, 10) {
  override fun migrate(db: SupportSQLiteDatabase) {
    // Because the foreign key is DEFERRABLE INITIALLY DEFERRED, a row may be inserted before its
    // entity row in the same transaction.
    db.execSQL("CREATE TABLE IF NOT EXISTS `personal_profile` (`id` BLOB NOT NULL,`rev` INTEGER NOT NULL,`source_key` BLOB,`source_revision` INTEGER,`sex` BLOB,`birth_date` TEXT,`height_bits` INTEGER,`weight_bits` INTEGER,`onboarding` INTEGER NOT NULL,FOREIGN KEY(`id`) REFERENCES `entity`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION DEFERRABLE INITIALLY DEFERRED,PRIMARY KEY(`id`,`rev`))")
    db.execSQL("CREATE TABLE IF NOT EXISTS `desired_profile` (`id` BLOB NOT NULL,`rev` INTEGER NOT NULL,`source_key` BLOB,`source_revision` INTEGER,`sex` BLOB,`birth_date` TEXT,`height_bits` INTEGER,`weight_bits` INTEGER,`onboarding` INTEGER NOT NULL,PRIMARY KEY(`id`,`rev`))")
    db.execSQL("CREATE TABLE IF NOT EXISTS `personal_goal` (`id` BLOB NOT NULL,`rev` INTEGER NOT NULL,`source_key` BLOB,`source_revision` INTEGER,`text` BLOB NOT NULL,`period` TEXT NOT NULL,`start_day` TEXT NOT NULL,`end_day` TEXT NOT NULL,`completed` INTEGER NOT NULL,FOREIGN KEY(`id`) REFERENCES `entity`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION DEFERRABLE INITIALLY DEFERRED,PRIMARY KEY(`id`,`rev`))")
    db.execSQL("CREATE TABLE IF NOT EXISTS `desired_goal` (`id` BLOB NOT NULL,`rev` INTEGER NOT NULL,`source_key` BLOB,`source_revision` INTEGER,`text` BLOB NOT NULL,`period` TEXT NOT NULL,`start_day` TEXT NOT NULL,`end_day` TEXT NOT NULL,`completed` INTEGER NOT NULL,PRIMARY KEY(`id`,`rev`))")
    db.execSQL("CREATE TABLE IF NOT EXISTS `manual_measurement` (`id` BLOB NOT NULL,`rev` INTEGER NOT NULL,`title` BLOB,`text` BLOB,FOREIGN KEY(`id`) REFERENCES `entity`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION DEFERRABLE INITIALLY DEFERRED,PRIMARY KEY(`id`,`rev`))")
    db.execSQL("CREATE TABLE IF NOT EXISTS `desired_measurement` (`id` BLOB NOT NULL,`rev` INTEGER NOT NULL,`title` BLOB,`text` BLOB,PRIMARY KEY(`id`,`rev`))")
    // Columns mirror the PersonalIntent entity, with generation as the sole primary key.
    db.execSQL("CREATE TABLE IF NOT EXISTS `personal_intent` (`generation` INTEGER NOT NULL,`id` BLOB NOT NULL,`kind` TEXT NOT NULL,`base_rev` INTEGER NOT NULL,`dependency` INTEGER,`profile_base` INTEGER NOT NULL,`profile_dependency` INTEGER,`action` TEXT NOT NULL,`status` TEXT NOT NULL,`result_rev` INTEGER,`result_profile` INTEGER,`seq` INTEGER,PRIMARY KEY(`generation`))")
    // Index names follow Room's index_<table>_<columns> pattern, so they match the entity's Index
    // declarations during schema validation.
    db.execSQL("CREATE INDEX index_personal_intent_id ON personal_intent(id)")
    // The (status, generation) order lets lookups filter by status and read the matches in
    // generation order.
    db.execSQL("CREATE INDEX index_personal_intent_status_generation ON personal_intent(status,generation)")
  }
}
