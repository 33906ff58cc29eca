package app.ralrevel.preview

/** How a prev-week key should render. */
enum class PrevWeekDisplayMode {
    /**
     * Ordinal values follow this order, so reordering changes ordinal and compareTo.
     */
    NONE, COMBINED_SUMMARY, INDIVIDUAL_CARDS,
}
