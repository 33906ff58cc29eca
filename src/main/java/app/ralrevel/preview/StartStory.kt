/*
 * Starts a story for the selected period and date and returns the created job.
 */
package app.ralrevel.preview

import androidx.compose.runtime.MutableState
import java.time.LocalDate

internal suspend fun startStory(
    graph: PreviewGraph,
    em: LocalDate?,
    storyPeriod: MutableState<String>,
): StoryJobLocal {
    // em!! throws when no date is selected, and startStoryGeneration catches that failure.
    val response = graph.stories.start(storyPeriod.value, em!!)
    return response
}
