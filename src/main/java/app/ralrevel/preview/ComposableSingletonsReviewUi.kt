/*
 * Holds fixed composable lambdas for a review screen: a field label, an autosave hint, four button
 * contents and two items for a lazy list. As vals on an object, each one is built once and reused
 * by every caller. Lambdas with a RowScope receiver fill Row-based slots such as button content,
 * while those with a LazyItemScope receiver are passed as lazy list items.
 */
package app.ralrevel.preview

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Composable lambdas shared by the review screen.
internal object ComposableSingletonsReviewUi {
    val dayNoteLabel: @Composable () -> Unit =
    { Text(text = tr("Пара слов о дне", "A few words about your day")) }

    val autosaveHint: @Composable () -> Unit =
    { Text(text = tr("Настроение и черновик сохраняются автоматически.", "The mood and the draft are saved automatically.")) }

    val saveAndAnalyzeButtonContent: @Composable RowScope.() -> Unit =
    { Text(text = tr("Сохранить и разобрать с ИИ", "Save and analyse with AI")) }

    /**
     * Its only job is to call ReviewMemoryLinksHeader, so it can be handed to a lazy list as an
     * item.
     */
    val memoryLinksHeaderItem: @Composable LazyItemScope.() -> Unit =
    { ReviewMemoryLinksHeader() }

    /**
     * The icon has no content description, so screen readers announce only the text, and an 8 dp
     * spacer separates it from the 18 dp icon.
     */
    val discussInChatButtonContent: @Composable RowScope.() -> Unit =
    {
        Icon(Icons.Outlined.ChatBubbleOutline, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text(text = tr("Обсудить день в чате", "Discuss the day in chat"))
    }

    /**
     * Unlike the other labels here, this text is one plain literal rather than a tr call.
     */
    val applyEditedFieldsButtonContent: @Composable RowScope.() -> Unit =
    { Text(text = "Применить мои изменённые поля к этой версии") }

    /**
     * Adds 16 dp of empty vertical space as an item of its own in the lazy list.
     */
    val bottomSpacerItem: @Composable LazyItemScope.() -> Unit =
    { Spacer(Modifier.height(16.dp)) }
}
