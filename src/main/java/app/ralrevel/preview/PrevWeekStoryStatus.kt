/*
 * Lists the four states a previous-week story can be in.
 */
package app.ralrevel.preview

enum class PrevWeekStoryStatus { READY_UNVIEWED, READY_VIEWED, PREPARING, AVAILABLE }
