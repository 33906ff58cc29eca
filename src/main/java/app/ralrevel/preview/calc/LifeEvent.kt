package app.ralrevel.preview.calc

import java.time.Instant

/**
 * Body properties stay out of equals, hashCode, copy and toString, so semanticState never affects
 * event equality.
 */
data class LifeEvent(
    val id: String,
    val kind: EventKind,
    val start: Instant,
    val end: Instant?,
    val source: Source = Source(null),
    val updatedAt: Instant = Instant.EPOCH,
    val deleted: Boolean = false,
    val measurement: Double? = null,
    val meal: MealDetails? = null,
    val manualWorkout: ManualWorkout? = null,
    val exerciseType: Int? = null,
) {
    val semanticState: EventSemanticState = EventSemanticState.READY

    // An event without an end counts as a point in time at its start.
    fun overlaps(w: DayWindow): Boolean = !deleted && start < w.end && (
        if (end != null) end > w.start else start >= w.start
    )
}
