package app.ralrevel.preview

import java.time.LocalDate

/**
 * Plain load, without the canonicalOnly flag that canonicalDayWindow passes.
 */
fun dayWindowLoad(graph: PreviewGraph, day: LocalDate) = DayWindowStore(graph.store).load(day)

/**
 * Uses load's defaults: the current time, with open intents included.
 */
suspend fun loadEditor(graph: PreviewGraph, date: LocalDate): WindowEditor = DayWindowStore(graph.store).load(date)
