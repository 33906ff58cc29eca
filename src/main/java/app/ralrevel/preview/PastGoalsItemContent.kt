package app.ralrevel.preview

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import java.time.LocalDate

/** Lazy list item content that renders the past goal group at the given index. */
class PastGoalsItemContent(
    private val items: List<PastGoalGroup>,
    private val currentDay: LocalDate,
    private val english: Boolean,
    private val localOnly: Boolean,
    private val dark: Boolean,
    private val palette: GoalsPalette,
    private val onToggle: (GoalDisplayItem) -> Unit,
    private val onOpenGoal: (GoalDisplayItem) -> Unit,
    private val onOpenStory: (String) -> Unit,
) {
    /**
     * The lazy list's item content, called from its item lambda with the item scope and index.
     */
    @Composable
    fun Item(scope: LazyItemScope, index: Int) {
        // The lazy list's item count must equal items.size; an index outside it makes this lookup
        // throw.
        val group = items[index]
        PastPeriodGroupCard(
            group = group,
            date = currentDay,
            english = english,
            localOnly = localOnly,
            dark = dark,
            palette = palette,
            onToggle = onToggle,
            onOpenGoal = onOpenGoal,
            onOpenStory = onOpenStory,
        )
    }
}
