/*
 * Holds one period's goal items between two dates, with a done count and an optional story id.
 */
package app.ralrevel.preview

import java.time.LocalDate

data class PastGoalGroup(val period: String, val start: LocalDate, val end: LocalDate, val items: List<GoalDisplayItem>, val doneCount: Int, val readyStoryId: String?)
