/*
 * Screen state for weight history, defaulting to idle with a UTC zone, LocalDate.MIN dates, an
 * empty page and no selected summaries.
 */
package app.ralrevel.preview

import java.time.LocalDate

data class WeightHistoryState(
    val loading: Boolean = false,
    val error: Boolean = false,
    val zone: String = "UTC",
    val first: LocalDate = LocalDate.MIN,
    val last: LocalDate = LocalDate.MIN,
    val page: MeasurementPage = MeasurementPage(emptyList(), null),
    val selected: MeasurementSummary? = null,
    val previous: MeasurementSummary? = null,
)
