/*
 * Holds four icon lambdas for a day header as fields of a singleton object, and each is created
 * once when the object initializes. Every icon's accessibility label comes from tr, called with a
 * Russian string and an English string. The two chevrons are fixed at 20.dp, while the menu and
 * add icons keep the default Icon size.
 */
package app.ralrevel.preview

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Suppress("ktlint")
object DayHeaderUiLabels {

    /**
     * The label lists what the overflow menu leads to (day window, hidden entries, settings), so a
     * screen reader announces more than just "more".
     */
    internal val `lambda$152774918`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.MoreVert,
            contentDescription = tr("Ещё: границы дня, скрытые записи, настройки", "More: day window, hidden entries, settings"),
        )
    }

    /**
     * The 20.dp size matches the next-day chevron below, so change both together to keep the
     * arrows the same size.
     */
    internal val `lambda$-2136371027`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.ChevronLeft,
            contentDescription = tr("Предыдущий день", "Previous day"),
            modifier = Modifier.size(20.dp),
        )
    }

    internal val `lambda$-1965562268`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.ChevronRight,
            contentDescription = tr("Следующий день", "Next day"),
            modifier = Modifier.size(20.dp),
        )
    }

    /**
     * The Add icon uses the default size and, unlike the chevrons, sets no modifier.
     */
    internal val `lambda$515325847`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Add,
            contentDescription = tr("Добавить запись", "Add entry"),
        )
    }
}
