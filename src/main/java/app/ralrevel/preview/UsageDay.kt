/*
 * Immutable value holding a day string, start and end longs, zone and integer rule; equality
 * compares all five.
 */
package app.ralrevel.preview

data class UsageDay(
    val day: String,
    val start: Long,
    val end: Long,
    val zone: String,
    val rule: Int,
)
