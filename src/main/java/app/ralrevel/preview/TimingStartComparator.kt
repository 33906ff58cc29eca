package app.ralrevel.preview

/** Orders entries by the start of their timing. */
private class TimingStartComparator : Comparator<DayEntry> {
    /**
     * An entry with null timing throws NullPointerException, so filter such entries out before
     * sorting.
     */
    override fun compare(a: DayEntry, b: DayEntry): Int =
        compareValues(a.timing!!.start, b.timing!!.start)
}
