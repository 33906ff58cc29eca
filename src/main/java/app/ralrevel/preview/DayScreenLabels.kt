/*
 * Holds ready-made composable label lambdas for the day screen and a device lane, each building a
 * Text or Icon from a Russian and an English string passed to tr. Because they are stored as vals,
 * each lambda is created once and reused on every call site.
 */
package app.ralrevel.preview

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletons {
    object DayScreenLabels {
        /**
         * The RowScope receiver lets these be passed to slots expecting RowScope content, such as
         * button content; the body ignores the receiver.
         */
        val repairDayWindow: @Composable  RowScope.() -> Unit = @Composable {
            Text(tr("Исправить границы дня", "Repair day window"))
        }
        /**
         * Only this label sets a text style, the theme's labelMedium.
         */
        val setUpAccess: @Composable  RowScope.() -> Unit = @Composable {
            Text(tr("Настроить доступ", "Set up access"), style = MaterialTheme.typography.labelMedium)
        }
        val connectSources: @Composable  RowScope.() -> Unit = @Composable {
            Text(tr("Подключить источники", "Connect sources"))
        }
        /**
         * LazyItemScope receiver instead, so it fits a lazy list item slot.
         */
        val noEntries: @Composable  LazyItemScope.() -> Unit = @Composable {
            Text(tr("В этот день пока нет доступных записей", "No entries for this day yet"))
        }
        val select: @Composable  RowScope.() -> Unit = @Composable {
            Text(tr("Выбрать", "Select"))
        }
        val cancel: @Composable  RowScope.() -> Unit = @Composable {
            Text(tr("Отмена", "Cancel"))
        }
        val close: @Composable  RowScope.() -> Unit = @Composable {
            Text(tr("Закрыть", "Close"))
        }
        val devices: @Composable  RowScope.() -> Unit = @Composable {
            Text(tr("Устройства", "Devices"))
        }
        val syncNow: @Composable  RowScope.() -> Unit = @Composable {
            Text(tr("Синхронизировать сейчас", "Sync now"))
        }
    }
    object DeviceLaneUiLabels {
        /**
         * No receiver, so it fits plain composable slots; contentDescription gives accessibility
         * services a label.
         */
        val closeIcon: @Composable  () -> Unit = @Composable {
            Icon(Icons.Outlined.Close,
     contentDescription = tr("Закрыть", "Close"))
        }
    }
}
