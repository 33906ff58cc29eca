/*
 * Runs a Room migration that builds storage for clarification revisions: a live table and a
 * desired table with the same columns, each keyed by id and rev and indexed on report. The desired
 * table adds a mask column and has no foreign key. migrate executes the statements in list order,
 * so each index is created after its table.
 */
package app.ralrevel.preview

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/// Creates the clarification tables and their indexes when moving from schema version 26 to 27.
object ClarificationMigration : Migration(26, 27) {
    override fun migrate(db: SupportSQLiteDatabase) {
        for (statement in STATEMENTS) db.execSQL(statement)
    }

    /**
     * The live table's foreign key to entity is deferred, so it is checked at commit rather than
     * per insert. IF NOT EXISTS leaves an existing table or index as it is.
     */
    val STATEMENTS = listOf(
        "CREATE TABLE IF NOT EXISTS `report_clarification` (`id` BLOB NOT NULL, `rev` INTEGER NOT NULL, `report` BLOB NOT NULL, `source` BLOB NOT NULL, `slide` BLOB NOT NULL, `anchor` TEXT NOT NULL, `context_title` BLOB NOT NULL, `context_text` BLOB NOT NULL, `context_excerpt` INTEGER NOT NULL, `judgment` TEXT NOT NULL, `text` BLOB NOT NULL, `carried_id` BLOB, `carried_rev` INTEGER, PRIMARY KEY(`id`, `rev`), FOREIGN KEY(`id`) REFERENCES `entity`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION DEFERRABLE INITIALLY DEFERRED)",
        "CREATE INDEX IF NOT EXISTS `index_report_clarification_report` ON `report_clarification` (`report`)",
        "CREATE TABLE IF NOT EXISTS `desired_report_clarification` (`id` BLOB NOT NULL, `rev` INTEGER NOT NULL, `report` BLOB NOT NULL, `source` BLOB NOT NULL, `slide` BLOB NOT NULL, `anchor` TEXT NOT NULL, `context_title` BLOB NOT NULL, `context_text` BLOB NOT NULL, `context_excerpt` INTEGER NOT NULL, `judgment` TEXT NOT NULL, `text` BLOB NOT NULL, `carried_id` BLOB, `carried_rev` INTEGER, `mask` INTEGER NOT NULL, PRIMARY KEY(`id`, `rev`))",
        "CREATE INDEX IF NOT EXISTS `index_desired_report_clarification_report` ON `desired_report_clarification` (`report`)",
    )
}
