/*
 * Holds one instant with its text label and a vertical float position y.
 */
package app.ralrevel.preview

import java.time.Instant

data class HourMark(val at: Instant, val label: String, val y: Float)
