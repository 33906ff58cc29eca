package app.ralrevel.preview

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

// Queued command row keyed by generation; indexed by id and by (status, generation).
@Entity(
    tableName = "personal_intent",
    indices = [Index("id"), Index("status", "generation")],
)
/**
 * One row per generation; several rows can share an id, because id is only indexed, not unique.
 */
internal data class PersonalIntent(
    @PrimaryKey val generation: Long,
    val id: ByteArray,
    val kind: String,
    val base_rev: Long,
    val dependency: Long?,
    val profile_base: Long,
    val profile_dependency: Long?,
    val action: String,
    val status: String,
    val result_rev: Long?,
    val result_profile: Long?,
    val seq: Long?,
)
