package app.ralrevel.preview

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

object PersonalMetricMigration : Migration(10, 11) {
  override fun migrate(db: SupportSQLiteDatabase) {
    db.execSQL("CREATE TABLE IF NOT EXISTS personal_metric_ref (generation INTEGER NOT NULL,id BLOB NOT NULL,metric_rev INTEGER NOT NULL,PRIMARY KEY(generation))")
    // Named in Room's index_<table>_<columns> form to match PersonalMetricRef's declared index, so
    // Room's post-migration schema check accepts it.
    db.execSQL("CREATE INDEX index_personal_metric_ref_id_metric_rev ON personal_metric_ref(id,metric_rev)")
    // Seed one ref per existing manual intent, using its generation as the revision.
    db.execSQL("INSERT INTO personal_metric_ref SELECT generation,id,generation FROM personal_intent WHERE kind LIKE 'manual_%'")
  }
}
