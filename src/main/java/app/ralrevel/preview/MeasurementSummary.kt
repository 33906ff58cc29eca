package app.ralrevel.preview

import java.time.Instant

/** Row summary with optional title and text previews. */
data class MeasurementSummary(
    val id: String, val rev: Long, val generation: Long, val kind: String,
    val value: Double?, val effectiveAt: Instant, val hidden: Boolean,
    val deleted: Boolean, val status: String, val titlePreview: String?,
    val textPreview: String?,
)
