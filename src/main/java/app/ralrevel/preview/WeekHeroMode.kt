package app.ralrevel.preview

/**
 * Four distinct display modes, from fully empty through active to all done.
 */
enum class WeekHeroMode { ALL_EMPTY, NEW_WEEK_EMPTY, ACTIVE, ALL_DONE }
