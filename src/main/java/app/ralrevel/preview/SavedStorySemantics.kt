/*
 * Sets an accessibility description of "label: mood". When mood is null it falls back to the
 * value's label, then to "Нет данных".
 */
package app.ralrevel.preview

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

private class SavedStorySemantics(
  private val point: StoryPoint,
) : ((SemanticsPropertyReceiver) -> Unit) {
  override fun invoke(semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = "${point.label}: ${point.mood?:point.value?.label?:"Нет данных"}"
  }
}
