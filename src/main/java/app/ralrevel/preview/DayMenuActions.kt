/*
 * Groups four no-argument callbacks passed together as one day menu's actions.
 */
package app.ralrevel.preview

data class DayMenuActions(
  val onBoundary: () -> Unit,
  val onRefresh: () -> Unit,
  val onArchive: () -> Unit,
  val onSettings: () -> Unit,
)
