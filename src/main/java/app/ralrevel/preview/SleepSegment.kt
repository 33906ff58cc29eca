/*
 * Holds one staged sleep interval with split start and end timestamps.
 */
package app.ralrevel.preview

data class SleepSegment(val start: Long, val startNano: Int, val end: Long, val endNano: Int, val stage: Int)
