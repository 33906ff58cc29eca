/*
 * Holds one measurement record as an immutable value: its revision and generation counters, hidden
 * and deleted flags, status, and the observation itself.
 */
package app.ralrevel.preview

import java.time.Instant

data class MeasurementEditor(
    val id: String,
    val rev: Long,
    val generation: Long,
    val observation: MetricObservation,
    val hidden: Boolean,
    val deleted: Boolean,
    val status: String,
    val effectiveAt: Instant? = null,
    val sourceGeneration: Long = 0,
    val action: String = "put",
)
