/*
 * Value record of meters covered between a start and end instant.
 */
package app.ralrevel.preview

import java.time.Instant

data class DistanceSample(
    val start: Instant,
    val end: Instant,
    val meters: Double,
)
