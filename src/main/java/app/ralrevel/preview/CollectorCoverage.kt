/*
 * Mirrors a collector_coverage row, whose key is source, start_ms and end_ms together.
 */
package app.ralrevel.preview

data class CollectorCoverage(
    val source: String,
    val start_ms: Long,
    val end_ms: Long,
    val state: String,
    val reason: String,
)
