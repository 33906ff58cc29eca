/*
 * Applies the base ordering first, then ascending app id whenever the base comparator reports
 * equality.
 */
package app.ralrevel.preview

class SummaryAppIdThenBySecond(
    val base: Comparator<SummaryApp>,
) : Comparator<SummaryApp> {
    override fun compare(a: SummaryApp, b: SummaryApp): Int {
        val first = base.compare(a, b)
        if (first != 0) return first
        return compareValues(a.id, b.id)
    }
}
