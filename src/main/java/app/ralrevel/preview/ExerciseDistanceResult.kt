package app.ralrevel.preview

data class ExerciseDistanceResult(
    val meters: Double?,
    val origin: ExerciseDistanceOrigin,
    val recordCount: Int,
    val reason: String
) {
    /**
     * Falls back to reason whenever meters is null, even for MEASUREMENT_SUM.
     */
    fun sourceDetailValue(): String = when {
        origin == ExerciseDistanceOrigin.MEASUREMENT_SUM && meters != null ->
            "${ExerciseDistance.formatMeters(meters)} м, ${recordsLabel(recordCount, false)}"
        else -> reason
    }
}
