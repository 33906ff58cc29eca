/*
 * Sorts summary devices by nanos, largest first, via swapped arguments.
 */
package app.ralrevel.preview

class SummaryDeviceNanosDescending : Comparator<SummaryDevice> {
    override fun compare(a: SummaryDevice, b: SummaryDevice): Int = compareValues(b.nanos, a.nanos)
}
