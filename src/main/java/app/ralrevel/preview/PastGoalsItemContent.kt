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
    private val onToggle: (GoalListItem) -> Unit,
    private val onOpenGoal: (String) -> Unit,
    private val onOpenStory: (Story) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    /**
     * Implementing the composable function type lets an instance be passed directly as a lazy
     * list's item content.
     */
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The lazy list's item count must equal items.size; an index outside it makes this lookup
        // throw.
        val group = items[index]
        PastPeriodGroupCard(
            group = group,
            currentDay = currentDay,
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
