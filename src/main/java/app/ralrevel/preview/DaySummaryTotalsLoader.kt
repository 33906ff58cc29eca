package app.ralrevel.preview

import app.ralrevel.preview.calc.DayTotals

import java.time.Instant
import java.time.LocalDate

/** Reads the day's summary, caches it under the current store version and returns its totals. */
internal suspend fun loadDaySummaryTotals(
  graph: PreviewGraph,
  day: LocalDate,
): DayTotals {
  // The version is read before the summary, so changes made during the read are cached under the
  // older version.
  val version = graph.store.changes.value
  val summary = DaySummaryReader(graph.store).read(day, Instant.now())
  graph.daySummaryCache.put(day, version, summary)
  return summary.totals
}
