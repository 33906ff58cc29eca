package app.ralrevel.preview

/** Orders underlay placements ahead of the others so they are drawn first. */
internal class TimelinePlacementUnderlaySort : Comparator<TimelinePlacement> {
    /**
     * Underlay maps to 0 and sorts first; equal flags compare equal.
     */
    override fun compare(a: TimelinePlacement, b: TimelinePlacement): Int =
        compareValues(if (a.underlay) 0 else 1, if (b.underlay) 0 else 1)
}
