package app.ralrevel.preview

import java.time.LocalDate

/**
 * Uses load's defaults: the current time, with open intents included.
 */
suspend fun loadEditor(graph: PreviewGraph, date: LocalDate): WindowEditor = DayWindowStore(graph.store).load(date)
