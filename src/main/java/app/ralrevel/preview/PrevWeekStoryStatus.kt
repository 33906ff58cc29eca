package app.ralrevel.preview

/**
 * name and valueOf use these exact identifiers; renaming changes both.
 */
internal enum class PrevWeekStoryStatus { READY_UNVIEWED, READY_VIEWED, PREPARING, AVAILABLE }
