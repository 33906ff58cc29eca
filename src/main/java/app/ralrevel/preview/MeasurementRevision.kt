/*
 * One stored revision of a measurement, with a value that can be null.
 */
package app.ralrevel.preview

import java.time.Instant

data class MeasurementRevision(val rev: Long, val at: Instant, val value: Double?)
