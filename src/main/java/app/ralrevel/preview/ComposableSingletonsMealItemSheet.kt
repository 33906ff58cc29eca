/*
 * Holds fixed Compose content blocks for a meal item sheet: button labels, a cancel icon, field
 * labels and an edit row. Each block is created once and kept in a val, so every use passes the
 * same lambda instance. Every visible string goes through tr as a Russian and English pair.
 */
package app.ralrevel.preview

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsMealItemSheet {
    /**
     * The RowScope receiver lets this label fill slots that lay out their content in a row.
     */
    internal val lambda1942508367: @Composable RowScope.() -> Unit = {
        Text(text = tr("Закрыть", "Close"))
    }

    /**
     * Holds the same Close label as the previous value, but as a separate lambda instance.
     */
    internal val lambda1402089420: @Composable RowScope.() -> Unit = {
        Text(text = tr("Закрыть", "Close"))
    }

    /**
     * Unlike the icons in the edit row, this icon has a content description, so accessibility
     * services can announce it.
     */
    internal val lambdaMinus2011473791: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Close,
            contentDescription = tr("Отмена", "Cancel"),
        )
    }

    /**
     * Has no RowScope receiver, so it fits plain composable slots rather than row content.
     */
    internal val lambdaMinus1660580635: @Composable () -> Unit = {
        Text(text = tr("Тип еды", "Food type"))
    }

    internal val lambdaMinus1232055602: @Composable RowScope.() -> Unit = {
        Text(text = tr("Готово", "Done"))
    }

    internal val lambdaMinus1169121868: @Composable () -> Unit = {
        Text(text = tr("Поиск", "Search"))
    }

    internal val lambdaMinus987171972: @Composable RowScope.() -> Unit = {
        Text(text = tr("Другая еда", "Other food"))
    }

    /**
     * The text's weight of 1f takes all width left after the two 18dp icons. This keeps the
     * chevron at the row's end. Both icons pass a null description because the text already labels
     * the row.
     */
    internal val lambdaMinus282270383: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Edit,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Text(
            text = tr("Править название и КБЖУ", "Edit name and nutrition"),
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 8.dp),
        )
        Icon(
            imageVector = Icons.Outlined.ChevronRight,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
    }

    /**
     * The error colour is read from MaterialTheme when this composes, so it follows the active
     * colour scheme.
     */
    internal val lambdaMinus186635807: @Composable RowScope.() -> Unit = {
        Text(
            text = tr("Убрать из записи", "Remove from meal"),
            color = MaterialTheme.colorScheme.error,
        )
    }
}
