/*
 * Stores six composable lambdas as properties of one object. Four have a RowScope receiver and
 * each shows a single Text as a button body. Two have no receiver, so they fit slots that are not
 * rows. Every label goes to tr as a Russian and an English pair.
 */
@file:Suppress(
    "ktlint:standard:function-naming",
    "ktlint:standard:property-naming",
)

package app.ralrevel.preview

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared composable dialog titles and button contents used by AuthorClockPicker.kt.
@Suppress("ktlint:standard:property-naming")
internal object ComposableSingletonsAuthorClockPicker {
    internal val `lambda$579809305`: @Composable RowScope.() -> Unit = {
        Text(
            text = tr("Отмена", "Cancel"),
        )
    }

    internal val `lambda$_1927275441`: @Composable RowScope.() -> Unit = {
        Text(
            text = tr("Выбрать", "Choose"),
        )
    }

    /**
     * Repeats the label of lambda$579809305 as a separate property, so changing one text leaves
     * the other as it is.
     */
    internal val `lambda$_63771707`: @Composable RowScope.() -> Unit = {
        Text(
            text = tr("Отмена", "Cancel"),
        )
    }

    internal val `lambda$_95350821`: @Composable RowScope.() -> Unit = {
        Text(
            text = tr("Применить", "Apply"),
        )
    }

    /**
     * Unlike the other title, this one sets its own padding: 24 dp at the start, 16 dp on top, 12
     * dp at the end and none at the bottom.
     */
    internal val `lambda$_1508871023`: @Composable () -> Unit = {
        Text(
            text = tr("Дата", "Date"),
            modifier =
                Modifier.padding(
                    start = 24.dp,
                    top = 16.dp,
                    end = 12.dp,
                ),
        )
    }

    /**
     * Adds no modifier, so any spacing around this text comes from where the slot is placed.
     */
    internal val `lambda$_1626823628`: @Composable () -> Unit = {
        Text(
            text = tr("Дата и время", "Date and time"),
        )
    }
}
