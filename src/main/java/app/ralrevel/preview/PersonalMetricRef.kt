package app.ralrevel.preview

import androidx.room.Entity
import androidx.room.Index

// Revision reference for a metric id.  It stores no text.
@Entity(tableName = "personal_metric_ref", primaryKeys = ["generation"], indices = [Index("id", "metric_rev")])
internal data class PersonalMetricRef(
  val generation: Long,
  val id: ByteArray,
  val metric_rev: Long,
)
