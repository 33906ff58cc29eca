package app.ralrevel.preview

import java.time.LocalDate

/**
 * Plain load, without the crashSafe flag that canonicalDayWindow passes.
 */
fun dayWindowLoad(graph: PreviewGraph, day: LocalDate) = DayWindowStore(graph.store).load(day)
