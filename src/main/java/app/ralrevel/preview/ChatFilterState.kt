/*
 * Immutable filter and paging state for a chat history view: a civil day, a flag widening it to
 * all days, and a paging cursor with its direction. Each transition returns a copy, and scope or
 * page changes set resetPage, which a consumer clears once with consumeResetPage. The state
 * round-trips through a five-element list for saving.
 */
package app.ralrevel.preview

import java.time.LocalDate

data class ChatFilterState(
    val effectiveDay: String?,
    val allDays: Boolean,
    val cursor: String? = null,
    val before: Boolean = false,
    val resetPage: Boolean = false,
) {
    /** Null means all stored history; otherwise only this civil day. */
    val civilQueryDay: String? get() = if (allDays) null else effectiveDay

    /**
     * Example: all days, no composer and no cursor on database db give db|*|false||false.
     */
    fun cacheKey(databaseName: String, hasComposer: Boolean): String =
        "$databaseName|${civilQueryDay ?: "*"}|$hasComposer|${cursor ?: ""}|$before"

    fun toggleAllDays(): ChatFilterState =
        if (effectiveDay == null) this else copy(allDays = !allDays, cursor = null, before = false, resetPage = true)

    fun pageEarlier(previousEncoded: String): ChatFilterState =
        copy(cursor = previousEncoded, before = true, resetPage = true)

    fun pageNext(nextEncoded: String): ChatFilterState =
        copy(cursor = nextEncoded, before = false, resetPage = true)

    fun consumeResetPage(): ChatFilterState =
        if (resetPage) copy(resetPage = false) else this

    fun toSavedList(): ArrayList<Any?> =
        arrayListOf(effectiveDay, allDays, cursor, before, resetPage)

    companion object {
        // The day falls back to the composer's day, and with neither all history is shown. Without
        // an override, a day taken only from the composer still starts as all history.
        fun initial(
            day: String?,
            composerDay: LocalDate?,
            allDaysOverride: Boolean? = null,
        ): ChatFilterState {
            val effectiveDay = day ?: composerDay?.toString()
            return ChatFilterState(
                effectiveDay = effectiveDay,
                allDays = if (effectiveDay == null) true else allDaysOverride ?: (day == null),
                cursor = null,
                before = false,
                resetPage = false,
            )
        }

        // Missing or wrongly typed entries fall back to null strings, allDays true and false
        // flags.
        fun fromSavedList(saved: List<Any?>): ChatFilterState =
            ChatFilterState(
                effectiveDay = saved.getOrNull(0) as? String,
                allDays = saved.getOrNull(1) as? Boolean ?: true,
                cursor = saved.getOrNull(2) as? String,
                before = saved.getOrNull(3) as? Boolean ?: false,
                resetPage = saved.getOrNull(4) as? Boolean ?: false,
            )
    }
}
