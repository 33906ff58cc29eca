/*
 * Holds a resolved distance with its origin, record count and reason, and builds display text from
 * them.
 */
package app.ralrevel.preview

data class ExerciseDistanceResult(
    val meters: Double?,
    val origin: ExerciseDistanceOrigin,
    val recordCount: Int,
    val reason: String
) {
    /**
     * Only MEASUREMENT_SUM with non-null meters shows the formatted meters and record count; every
     * other case shows the reason unchanged.
     */
    fun sourceDetailValue(): String = when {
        origin == ExerciseDistanceOrigin.MEASUREMENT_SUM && meters != null ->
            "${ExerciseDistance.formatMeters(meters)} м, ${recordsLabel(recordCount, false)}"
        else -> reason
    }
}

fun recordsLabel(n: Int, english: Boolean): String =
    if (english) {
        "$n records"
    } else {
        // Picks the Russian plural from the last digits: 21 gives запись, 23 gives записи, and 12
        // gives записей.
        val s = when {
            n % 10 == 1 && n % 100 != 11 -> "запись"
            n % 10 in 2..4 && n % 100 !in 12..14 -> "записи"
            else -> "записей"
        }
        "$n $s"
    }
