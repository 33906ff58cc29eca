/*
 * Room migration from schema 19 to 20 that only adds the replica_lifecycle table, keyed by
 * singleton. IF NOT EXISTS leaves an existing table as it is. Its columns and their nullability
 * match ReplicaLifecycleRow's fields one for one.
 */
package app.ralrevel.preview

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

object ReplicaLifecycleMigration : Migration(19, 20) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS `replica_lifecycle` (`singleton` INTEGER NOT NULL, `generation` INTEGER NOT " +
                "NULL, `snapshot` BLOB, `state` TEXT NOT NULL, `h` INTEGER, `pages` INTEGER, `manifest_sha` TEXT, " +
                "`page_hashes` TEXT, `inv_versions` INTEGER, `inv_file_versions` INTEGER, `applied_versions` " +
                "INTEGER NOT NULL, `applied_file_versions` INTEGER NOT NULL, `released` INTEGER NOT NULL, " +
                "`ready_at` INTEGER, `error` TEXT, PRIMARY KEY(`singleton`))"
        )
    }
}
