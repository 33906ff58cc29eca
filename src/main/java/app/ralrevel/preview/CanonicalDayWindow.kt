package app.ralrevel.preview

import java.time.LocalDate

/**
 * Same load as dayWindowLoad, but with canonicalOnly = true.
 */
fun canonicalDayWindow(graph: PreviewGraph, day: LocalDate) = DayWindowStore(graph.store).load(day, canonicalOnly = true)
