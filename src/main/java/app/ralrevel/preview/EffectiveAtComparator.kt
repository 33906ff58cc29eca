/*
 * Orders measurement summaries by effectiveAt, earliest first.
 */
package app.ralrevel.preview

import kotlin.comparisons.compareValues

internal class EffectiveAtComparator : Comparator<MeasurementSummary> {
    override fun compare(a: MeasurementSummary, b: MeasurementSummary) =
        compareValues(a.effectiveAt, b.effectiveAt)
}
