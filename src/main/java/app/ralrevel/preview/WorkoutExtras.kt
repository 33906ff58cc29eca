/*
 * Bundles workout trend series, optional step and elevation totals, and a truncation flag.
 */
package app.ralrevel.preview

data class WorkoutExtras(
    val trends: List<WorkoutTrend>,
    val steps: Long?,
    val elevation: Double?,
    val truncated: Boolean,
)
