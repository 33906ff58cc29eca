/*
 * Holds one replica_lifecycle row. Field names, types and nullability match the table's columns,
 * with INTEGER columns read as Int or Long.
 */
package app.ralrevel.preview

data class ReplicaLifecycleRow(
    val singleton: Int,
    val generation: Int,
    val snapshot: ByteArray?,
    val state: String,
    val h: Long?,
    val pages: Int?,
    val manifest_sha: String?,
    val page_hashes: String?,
    val inv_versions: Long?,
    val inv_file_versions: Long?,
    val applied_versions: Long,
    val applied_file_versions: Long,
    val released: Int,
    val ready_at: Long?,
    val error: String?
)
