package app.ralrevel.preview

/**
 * What the freshness strip shows: which report/range it speaks for
 * ([selection]), that scope's header, and the [view] of that scope.
 */
internal data class FreshnessPresentation(
    val selection: FreshnessSelection,
    val header: StoryHeader?,
    val view: FreshnessView,
)
