/*
 * Immutable stage record whose start and end each split into nullable _s and _n Long parts.
 */
package app.ralrevel.preview

data class CoreStage(
    val id: ByteArray,
    val rev: Long,
    val position: Int,
    val fields: Long,
    val start_s: Long?,
    val start_n: Long?,
    val end_s: Long?,
    val end_n: Long?,
    val stage: Long?,
)
