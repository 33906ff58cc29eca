package app.ralrevel.preview

/**
 * One aggregate of a day's usage: the contributing [anchors] (each `anchor:day`), its span,
 * the time per app, and whether its last interval was [closed] or reached the end of the day.
 * [covered] defaults to the sum of the app times.
 */
data class UsageAggregate(val anchors: List<String>, val start: Long, val end: Long, val apps: Map<String, Long>,
                          val day: UsageDay, val closed: Boolean,
                          val covered: Long = apps.values.sum())
