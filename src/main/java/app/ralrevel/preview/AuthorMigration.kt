/*
 * Room migration from schema 6 to 7 that only creates tables and indexes and copies no data.
 * Author revisions are stored twice, as core_author and desired_author, with the same columns and
 * primary key (id, rev). Each of the two has food and photo child tables keyed by (id, rev,
 * position). Only the core family references entity, and its foreign keys are deferred, so SQLite
 * checks them at commit when it enforces them. Four standalone tables without foreign keys hold
 * pending deliveries, comments, files and references, and IF NOT EXISTS leaves any object already
 * present untouched.
 */
package app.ralrevel.preview

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Миграция 6 → 7: таблицы автора (текущая и желаемая ревизии, их продукты
 * и фото) и таблицы ожидающей доставки.
 */
internal object AuthorMigration : Migration(6, 7) {
    /**
     * Start, end and change moments each occupy an _s/_n pair of integer columns, and only the
     * changed pair is NOT NULL.
     */
    override fun migrate(db: SupportSQLiteDatabase) {
        // Текущая ревизия: ключи id и target ссылаются на entity.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS `core_author` (`id` BLOB NOT NULL,`rev` INTEGER NOT NULL," +
                "`target` BLOB NOT NULL,`title_source` INTEGER NOT NULL,`title` BLOB," +
                "`text_source` INTEGER NOT NULL,`text` BLOB,`time_set` INTEGER NOT NULL," +
                "`start_s` INTEGER,`start_n` INTEGER,`end_s` INTEGER,`end_n` INTEGER,`zone` TEXT," +
                "`start_offset` INTEGER,`end_offset` INTEGER,`exercise_set` INTEGER NOT NULL," +
                "`meters` INTEGER,`energy` INTEGER,`meal_set` INTEGER NOT NULL,`calories` INTEGER," +
                "`protein` INTEGER,`fat` INTEGER,`carbs` INTEGER,`portion_grams` INTEGER," +
                "`items_set` INTEGER NOT NULL,`photos_set` INTEGER NOT NULL,`visibility` INTEGER," +
                "`changed_s` INTEGER NOT NULL,`changed_n` INTEGER NOT NULL,PRIMARY KEY(`id`,`rev`)," +
                "FOREIGN KEY(`id`) REFERENCES `entity`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION " +
                "DEFERRABLE INITIALLY DEFERRED," +
                "FOREIGN KEY(`target`) REFERENCES `entity`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION " +
                "DEFERRABLE INITIALLY DEFERRED)",
        )
        // Serves lookups of revisions by target, which would otherwise scan the whole table.
        db.execSQL(
            "CREATE INDEX IF NOT EXISTS `index_core_author_target` " +
                "ON `core_author` (`target`)",
        )
        // Sorted by the end pair, then the start pair; id and rev make each entry unique, and rows
        // with NULL end_s come first in SQLite's ascending order.
        db.execSQL(
            "CREATE INDEX IF NOT EXISTS `index_core_author_end_s_end_n_start_s_start_n_id_rev` " +
                "ON `core_author` (`end_s`,`end_n`,`start_s`,`start_n`,`id`,`rev`)",
        )
        // Items of one revision are ordered by position; when foreign keys are enforced, an (id,
        // rev) with no core_author row fails the deferred check at commit.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS `core_author_food` (`id` BLOB NOT NULL,`rev` INTEGER NOT NULL," +
                "`position` INTEGER NOT NULL,`name` BLOB,`grams` INTEGER,`grams_min` INTEGER," +
                "`grams_max` INTEGER,`calories` INTEGER,`protein` INTEGER,`fat` INTEGER,`carbs` INTEGER," +
                "PRIMARY KEY(`id`,`rev`,`position`)," +
                "FOREIGN KEY(`id`,`rev`) REFERENCES `core_author`(`id`,`rev`) ON UPDATE NO ACTION " +
                "ON DELETE NO ACTION DEFERRABLE INITIALLY DEFERRED)",
        )
        // Besides its revision, each photo's file must exist as an entity id.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS `core_author_photo` (`id` BLOB NOT NULL,`rev` INTEGER NOT NULL," +
                "`position` INTEGER NOT NULL,`file` BLOB NOT NULL,`name` BLOB," +
                "PRIMARY KEY(`id`,`rev`,`position`)," +
                "FOREIGN KEY(`id`,`rev`) REFERENCES `core_author`(`id`,`rev`) ON UPDATE NO ACTION " +
                "ON DELETE NO ACTION DEFERRABLE INITIALLY DEFERRED," +
                "FOREIGN KEY(`file`) REFERENCES `entity`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION " +
                "DEFERRABLE INITIALLY DEFERRED)",
        )
        // Lets the file foreign key and per-file lookups find photo rows without a full scan.
        db.execSQL(
            "CREATE INDEX IF NOT EXISTS `index_core_author_photo_file` " +
                "ON `core_author_photo` (`file`)",
        )
        // Желаемая ревизия: те же столбцы, но без внешних ключей на entity.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS `desired_author` (`id` BLOB NOT NULL,`rev` INTEGER NOT NULL," +
                "`target` BLOB NOT NULL,`title_source` INTEGER NOT NULL,`title` BLOB," +
                "`text_source` INTEGER NOT NULL,`text` BLOB,`time_set` INTEGER NOT NULL," +
                "`start_s` INTEGER,`start_n` INTEGER,`end_s` INTEGER,`end_n` INTEGER,`zone` TEXT," +
                "`start_offset` INTEGER,`end_offset` INTEGER,`exercise_set` INTEGER NOT NULL," +
                "`meters` INTEGER,`energy` INTEGER,`meal_set` INTEGER NOT NULL,`calories` INTEGER," +
                "`protein` INTEGER,`fat` INTEGER,`carbs` INTEGER,`portion_grams` INTEGER," +
                "`items_set` INTEGER NOT NULL,`photos_set` INTEGER NOT NULL,`visibility` INTEGER," +
                "`changed_s` INTEGER NOT NULL,`changed_n` INTEGER NOT NULL,PRIMARY KEY(`id`,`rev`))",
        )
        // Same lookup by target as in core_author.
        db.execSQL(
            "CREATE INDEX IF NOT EXISTS `index_desired_author_target` " +
                "ON `desired_author` (`target`)",
        )
        // Same ordering as the core index, so both revision tables can be queried the same way.
        db.execSQL(
            "CREATE INDEX IF NOT EXISTS `index_desired_author_end_s_end_n_start_s_start_n_id_rev` " +
                "ON `desired_author` (`end_s`,`end_n`,`start_s`,`start_n`,`id`,`rev`)",
        )
        // Children here point at desired_author, not core_author, so a desired revision needs its
        // own row there.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS `desired_author_food` (`id` BLOB NOT NULL,`rev` INTEGER NOT NULL," +
                "`position` INTEGER NOT NULL,`name` BLOB,`grams` INTEGER,`grams_min` INTEGER," +
                "`grams_max` INTEGER,`calories` INTEGER,`protein` INTEGER,`fat` INTEGER,`carbs` INTEGER," +
                "PRIMARY KEY(`id`,`rev`,`position`)," +
                "FOREIGN KEY(`id`,`rev`) REFERENCES `desired_author`(`id`,`rev`) ON UPDATE NO ACTION " +
                "ON DELETE NO ACTION DEFERRABLE INITIALLY DEFERRED)",
        )
        // Unlike the core photo table, file has no foreign key, so any non-null id is accepted.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS `desired_author_photo` (`id` BLOB NOT NULL,`rev` INTEGER NOT NULL," +
                "`position` INTEGER NOT NULL,`file` BLOB NOT NULL,`name` BLOB," +
                "PRIMARY KEY(`id`,`rev`,`position`)," +
                "FOREIGN KEY(`id`,`rev`) REFERENCES `desired_author`(`id`,`rev`) ON UPDATE NO ACTION " +
                "ON DELETE NO ACTION DEFERRABLE INITIALLY DEFERRED)",
        )
        // Indexed even without a foreign key, for lookups of photos by file.
        db.execSQL(
            "CREATE INDEX IF NOT EXISTS `index_desired_author_photo_file` " +
                "ON `desired_author_photo` (`file`)",
        )
        // Ожидающие доставки записи, комментарии, файлы и ссылки; ключи-UUID — BLOB.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS `author_pending` (`id` BLOB NOT NULL,`target` BLOB NOT NULL," +
                "`kind` TEXT NOT NULL,`generation` INTEGER NOT NULL,`base_rev` INTEGER NOT NULL," +
                "`status` TEXT NOT NULL,PRIMARY KEY(`id`))",
        )
        // At most one pending row per id; many rows can share a target, found through this index.
        db.execSQL(
            "CREATE INDEX IF NOT EXISTS `index_author_pending_target` " +
                "ON `author_pending` (`target`)",
        )
        // parent is not constrained, and the comment's moment is stored as an at_s/at_n pair.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS `author_comment` (`id` BLOB NOT NULL,`parent` BLOB NOT NULL," +
                "`at_s` INTEGER NOT NULL,`at_n` INTEGER NOT NULL,`text` BLOB NOT NULL," +
                "`status` TEXT NOT NULL,PRIMARY KEY(`id`))",
        )
        // Finds all comments under one parent.
        db.execSQL(
            "CREATE INDEX IF NOT EXISTS `index_author_comment_parent` " +
                "ON `author_comment` (`parent`)",
        )
        // Keyed only by id; sha has no index or uniqueness, so equal contents may be stored under
        // several ids.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS `author_file` (`id` BLOB NOT NULL,`sha` TEXT NOT NULL," +
                "`bytes` INTEGER NOT NULL,`media_type` TEXT NOT NULL,`name` BLOB," +
                "`status` TEXT NOT NULL,PRIMARY KEY(`id`))",
        )
        // Keyed by seq rather than id, so the same id may appear in several rows with different
        // generation or role.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS `author_ref` (`seq` INTEGER NOT NULL,`id` BLOB NOT NULL," +
                "`generation` INTEGER NOT NULL,`role` TEXT NOT NULL,PRIMARY KEY(`seq`))",
        )
        // Collects all rows referencing one id.
        db.execSQL(
            "CREATE INDEX IF NOT EXISTS `index_author_ref_id` " +
                "ON `author_ref` (`id`)",
        )
    }
}
