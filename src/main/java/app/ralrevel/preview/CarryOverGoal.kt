/*
 * Builds a carry-over spec from the goal's record and the current day, then hands it with the goal
 * id to the personal store.
 */
package app.ralrevel.preview

import java.time.LocalDate

suspend fun carryOverGoal(item: GoalDisplayItem, currentDay: LocalDate, graph: PreviewGraph): Pair<String, Boolean> {
    val spec = GoalCalendar.carryOverSpec(item.record, currentDay)
    return graph.personal.carryOverGoal(item.id, spec)
}
