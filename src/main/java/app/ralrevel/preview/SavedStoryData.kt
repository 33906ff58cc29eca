package app.ralrevel.preview

/**
 * Sealed, so an exhaustive when over these cases must handle any newly added case.
 */
sealed interface SavedStoryData {
    data class Series(
        val unit: String,
        val value: StoryNumber?,
        val points: List<StoryPoint>,
        val clock: Boolean,
    ) : SavedStoryData

    data class Calendar(
        val unit: String,
        val value: StoryNumber?,
        val days: List<StoryPoint>,
        val total: Int?,
    ) : SavedStoryData

    data class Comparison(
        val unit: String,
        val value: StoryNumber?,
        val bars: List<StoryPoint>,
        val series: List<StoryPoint>,
        val known: Int?,
        val total: Int?,
        val previousKnown: Int?,
        val previousTotal: Int?,
    ) : SavedStoryData

    data class Quote(
        val text: String,
        val date: String,
        val excerpt: Boolean,
    ) : SavedStoryData

    data class Timeline(
        val entries: List<StoryTimelineEntry>,
    ) : SavedStoryData

    /**
     * Carries no payload; being a data object, it is a single instance with a readable toString.
     */
    data object Unsupported : SavedStoryData
}
