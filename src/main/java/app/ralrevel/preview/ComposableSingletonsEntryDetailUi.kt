/*
 * Holds fixed composable slots (icons, button labels and lazy-list spacers) as values in a
 * singleton object. Callers can pass the same lambda instance on every composition instead of
 * building a new one. Each text label gives `tr` a Russian and an English string. The receiver
 * types set where each slot fits: RowScope for row content, LazyItemScope for lazy-list items.
 */
@file:Suppress("TooManyFunctions")

package app.ralrevel.preview

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Each value is created once, with the object, so a slot taken from here keeps the same lambda
 * identity across recompositions.
 */
internal object ComposableSingletonsEntryDetailUi {
    /**
     * The tint is read from the current MaterialTheme when it composes, so the icon follows theme
     * changes even though the lambda itself is fixed.
     */
    internal val `lambda-1` =
        @Composable {
            Icon(
                imageVector = Icons.Outlined.Edit,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.onSurface,
            )
        }
    /**
     * Drawn at 22dp, two more than the edit icon in `lambda-1`.
     */
    internal val `lambda-2` =
        @Composable {
            Icon(
                imageVector = Icons.Outlined.Close,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = MaterialTheme.colorScheme.onSurface,
            )
        }
    /**
     * No size or tint is given, so Icon's own defaults apply.
     */
    internal val `lambda-3` =
        @Composable {
            Icon(
                Icons.Filled.MoreVert,
                null,
            )
        }
    /**
     * `tr` takes the Russian text first and the English text second, the same order as every other
     * label here.
     */
    internal val `lambda-4` =
        @Composable {
            Text(tr("Вернуть время источника", "Return the source time"))
        }
    internal val `lambda-5` =
        @Composable {
            Text(tr("Вернуть название источника", "Return the source title"))
        }
    /**
     * `lambda-10` renders the same label with the same receiver type.
     */
    internal val `lambda-6`: @Composable RowScope.() -> Unit =
        @Composable {
            Text(tr("Закрыть", "Close"))
        }
    internal val `lambda-7` =
        @Composable {
            Icon(
                Icons.AutoMirrored.Filled.Send,
                null,
            )
        }
    /**
     * The LazyItemScope receiver lets it be emitted as a lazy-list item, adding a 12dp vertical
     * gap; `lambda-9` adds 24dp.
     */
    internal val `lambda-8`: @Composable LazyItemScope.() -> Unit =
        @Composable {
            Spacer(Modifier.height(12.dp))
        }
    internal val `lambda-9`: @Composable LazyItemScope.() -> Unit =
        @Composable {
            Spacer(Modifier.height(24.dp))
        }
    internal val `lambda-10`: @Composable RowScope.() -> Unit =
        @Composable {
            Text(tr("Закрыть", "Close"))
        }
    internal val `lambda-11`: @Composable RowScope.() -> Unit =
        @Composable {
            Text(tr("Отмена", "Cancel"))
        }
    internal val `lambda-12`: @Composable RowScope.() -> Unit =
        @Composable {
            Text(tr("Открыть", "Open"))
        }
}
