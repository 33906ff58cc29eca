/*
 * Holds reusable Compose content for labels, icons and button bodies as top-level lambda values,
 * so every use shares one lambda instance. Each text lambda passes a Russian and an English string
 * to tr and shows the result in a Text. Lambdas typed RowScope.() -> Unit fit slots that give a
 * row receiver, such as Material 3 button content, while plain () -> Unit ones fit label and icon
 * slots.
 */
package app.ralrevel.preview

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Height
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.MonitorWeight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Empty content slot that renders nothing.
internal val placeholder: @Composable () -> Unit = {}

internal val heightLabel: @Composable () -> Unit = { Text(tr("Рост, см", "Height, cm")) }

/**
 * A null contentDescription makes accessibility services treat the icon as decorative, so nothing
 * is announced for it.
 */
internal val heightIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Height, contentDescription = null) }

internal val weightLabel: @Composable () -> Unit = { Text(tr("Вес, кг", "Weight, kg")) }

internal val weightIcon: @Composable () -> Unit = { Icon(Icons.Outlined.MonitorWeight, contentDescription = null) }

/**
 * The key icon is fixed at 18 dp and followed by an 8 dp spacer before the text, all placed in the
 * caller's row in that order.
 */
internal val connectButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.Key, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text(tr("Подключить источники данных", "Connect data sources"))
    }

internal val achieveQuestion: @Composable () -> Unit = { Text(tr("Чего хотите достичь?", "What do you want to achieve?")) }

internal val compareButtonText: @Composable RowScope.() -> Unit = { Text(tr("Сравнить текущее состояние", "Compare current state")) }

internal val skipButtonText: @Composable RowScope.() -> Unit = { Text(tr("Пропустить этот шаг", "Skip this step")) }

internal val laterButtonText: @Composable RowScope.() -> Unit = { Text(tr("Позже", "Later")) }

internal val historyButtonText: @Composable RowScope.() -> Unit = { Text(tr("История изменений", "Change history")) }

internal val cancelButtonText: @Composable RowScope.() -> Unit = { Text(tr("Отмена", "Cancel")) }

internal val applyButtonText: @Composable RowScope.() -> Unit = { Text(tr("Применить мою правку", "Apply my edit")) }

internal val backToDraftButtonText: @Composable RowScope.() -> Unit = { Text(tr("Вернуться к черновику", "Back to draft")) }

/**
 * This has no RowScope receiver, unlike the button texts above, so it can go in slots that provide
 * no row.
 */
internal val currentStateText: @Composable () -> Unit = { Text(tr("Текущее состояние", "Current state")) }
