/*
 * Orders summary apps by nanos descending; swapped arguments reverse natural order.
 */
package app.ralrevel.preview

class SummaryAppNanosDescendingSecond : Comparator<SummaryApp> {
    override fun compare(a: SummaryApp, b: SummaryApp): Int = compareValues(b.nanos, a.nanos)
}
