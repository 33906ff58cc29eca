package app.ralrevel.preview

import androidx.health.connect.client.records.Record
import java.time.Instant

// Optional kinds, each with its feature code.
val optionalHealthFeatures = mapOf(
    "SKIN_TEMPERATURE" to 2,
    "MINDFULNESS" to 5,
    "PLANNED_EXERCISE" to 3,
)

/**
 * PLANNED_EXERCISE ends 365 × 86,400 s after now, so future-dated records are in range; other
 * kinds end now.
 */
fun initialEnd(kind: String, now: Instant): Instant = when (kind) {
    "PLANNED_EXERCISE" -> now.plusSeconds(365 * 86_400L)
    else -> now
}

internal fun Record.edit(): HealthEdit = when {
    isCoreHealth(this) -> HealthEdit.Core(coreObservation(this))
    else -> HealthEdit.Metric(metricObservation(this))
}
