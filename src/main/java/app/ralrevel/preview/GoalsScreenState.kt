/*
 * Models the goals screen as either still loading or showing a loaded snapshot.
 */
package app.ralrevel.preview

sealed interface GoalsScreenState {
    data object Loading : GoalsScreenState
    data class Loaded(val snapshot: GoalsSnapshot) : GoalsScreenState
}
