/*
 * Room migration from schema version 23 to 24, made of one fixed list of SQL statements that
 * create new tables and indexes. The author-estimate tables come in matching core and desired
 * pairs: each estimate row is keyed by id, rev and position under its author row, and each food
 * row adds an item number under its estimate. Their foreign keys are deferred, so they are checked
 * only when the transaction commits. IF NOT EXISTS turns each statement into a no-op when the
 * table or index is already there.
 */
package app.ralrevel.preview

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/** v23 → v24: adds the core and desired author-estimate tables, the meal estimate table and the
 * meal portion table. */
internal object MealEstimateMigration : Migration(23, 24) {
  /**
   * Parents are listed before their child tables. The meal_estimate columns mirror
   * MealEstimateLocal, and error, result, model, prompt_version and the estimated pair are
   * nullable exactly where those fields are. The visit and target indexes support lookups by those
   * columns.
   */
  val STATEMENTS = listOf(
    """CREATE TABLE IF NOT EXISTS `core_author_estimate` (`id` BLOB NOT NULL, `rev` INTEGER NOT NULL, `position` INTEGER NOT NULL, `request_id` BLOB NOT NULL, `role` TEXT NOT NULL, `model` TEXT NOT NULL, `prompt_version` TEXT NOT NULL, `estimated_s` INTEGER NOT NULL, `estimated_n` INTEGER NOT NULL, `title` BLOB NOT NULL, PRIMARY KEY(`id`, `rev`, `position`), FOREIGN KEY(`id`, `rev`) REFERENCES `core_author`(`id`, `rev`) ON UPDATE NO ACTION ON DELETE NO ACTION DEFERRABLE INITIALLY DEFERRED)""",
    """CREATE TABLE IF NOT EXISTS `core_author_estimate_food` (`id` BLOB NOT NULL, `rev` INTEGER NOT NULL, `position` INTEGER NOT NULL, `item` INTEGER NOT NULL, `name` BLOB NOT NULL, `grams` INTEGER, `grams_min` INTEGER, `grams_max` INTEGER, `calories` INTEGER, `protein` INTEGER, `fat` INTEGER, `carbs` INTEGER, PRIMARY KEY(`id`, `rev`, `position`, `item`), FOREIGN KEY(`id`, `rev`, `position`) REFERENCES `core_author_estimate`(`id`, `rev`, `position`) ON UPDATE NO ACTION ON DELETE NO ACTION DEFERRABLE INITIALLY DEFERRED)""",
    """CREATE TABLE IF NOT EXISTS `desired_author_estimate` (`id` BLOB NOT NULL, `rev` INTEGER NOT NULL, `position` INTEGER NOT NULL, `request_id` BLOB NOT NULL, `role` TEXT NOT NULL, `model` TEXT NOT NULL, `prompt_version` TEXT NOT NULL, `estimated_s` INTEGER NOT NULL, `estimated_n` INTEGER NOT NULL, `title` BLOB NOT NULL, PRIMARY KEY(`id`, `rev`, `position`), FOREIGN KEY(`id`, `rev`) REFERENCES `desired_author`(`id`, `rev`) ON UPDATE NO ACTION ON DELETE NO ACTION DEFERRABLE INITIALLY DEFERRED)""",
    """CREATE TABLE IF NOT EXISTS `desired_author_estimate_food` (`id` BLOB NOT NULL, `rev` INTEGER NOT NULL, `position` INTEGER NOT NULL, `item` INTEGER NOT NULL, `name` BLOB NOT NULL, `grams` INTEGER, `grams_min` INTEGER, `grams_max` INTEGER, `calories` INTEGER, `protein` INTEGER, `fat` INTEGER, `carbs` INTEGER, PRIMARY KEY(`id`, `rev`, `position`, `item`), FOREIGN KEY(`id`, `rev`, `position`) REFERENCES `desired_author_estimate`(`id`, `rev`, `position`) ON UPDATE NO ACTION ON DELETE NO ACTION DEFERRABLE INITIALLY DEFERRED)""",
    """CREATE TABLE IF NOT EXISTS `meal_estimate` (`id` TEXT NOT NULL, `visit` TEXT NOT NULL, `role` TEXT NOT NULL, `language` TEXT NOT NULL, `title` BLOB NOT NULL, `text` BLOB NOT NULL, `images` TEXT NOT NULL, `input_sig` TEXT NOT NULL, `status` TEXT NOT NULL, `error` TEXT, `result` BLOB, `model` TEXT, `prompt_version` TEXT, `estimated_s` INTEGER, `estimated_n` INTEGER, `retry` INTEGER NOT NULL, `process` TEXT NOT NULL, `created_ms` INTEGER NOT NULL, `updated_ms` INTEGER NOT NULL, PRIMARY KEY(`id`))""",
    """CREATE INDEX IF NOT EXISTS `index_meal_estimate_visit` ON `meal_estimate` (`visit`)""",
    """CREATE TABLE IF NOT EXISTS `meal_portion` (`id` BLOB NOT NULL, `generation` INTEGER NOT NULL, `target` BLOB NOT NULL, `portion` BLOB NOT NULL, PRIMARY KEY(`id`, `generation`))""",
    """CREATE INDEX IF NOT EXISTS `index_meal_portion_target` ON `meal_portion` (`target`)""",
  )

  /**
   * Runs the statements one at a time in list order; if any of them throws, the rest are skipped
   * and the migration fails.
   */
  override fun migrate(db: SupportSQLiteDatabase) = STATEMENTS.forEach(db::execSQL)
}
