/*
 * Holds two fixed RowScope lambdas for a saved story data screen, each a single Text used as
 * button content, with plain literal labels rather than tr calls.
 */
package app.ralrevel.preview

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Composable lambdas shared by the saved story data screen.
internal object ComposableSingletonsSavedStoryDataUi {
    val entrySourceButtonContent: @Composable RowScope.() -> Unit =
    { Text(text = "К основанию записи") }

    val openOriginalDataButtonContent: @Composable RowScope.() -> Unit =
    { Text(text = "Открыть оригинал данных") }
}
