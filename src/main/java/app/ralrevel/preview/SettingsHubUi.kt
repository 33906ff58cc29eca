/*
 * Builds the settings navigation chrome: a top bar with a back button, a title and an optional
 * save button, plus the grouped hub menu. SettingsHome turns the values read from the JSONObject
 * and the account status string into short trailing labels, for example a rollover of "7" becomes
 * "07:00" and a threshold of "30" becomes "30" plus a seconds suffix. It then builds one HubRow
 * list per group, and listOfNotNull drops any row whose SettingsHub callback is null. HubGroup
 * draws each non-empty list as a titled card of clickable ListItems tagged "settings-<tag>". The
 * enabled flag gates every row click, and busy disables both top-bar buttons.
 */
package app.ralrevel.preview

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Backup
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import org.json.JSONObject

// Settings-as-hub chrome: top bar with an Up action, and the touch-stable menu rows.
/**
 * Settings sub-screen top bar. [home] marks the hub, whose Back returns to the diary;
 * other settings screens go back to the hub.
 */
@Composable fun SettingsTopBar(title: String, home: Boolean, busy: Boolean, onBack: () -> Unit,
                               onSave: (() -> Unit)?) {
    // heightIn only sets a minimum, so a two-line title can make the bar taller than 64dp, but a
    // one-line title never makes it shorter.
    Row(Modifier.fillMaxWidth().heightIn(min = 64.dp).padding(start = 4.dp, end = 8.dp),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // Back is disabled while busy is true, so navigation cannot happen during a save; the
        // "settings-back" tag is the lookup key for UI tests.
        IconButton(onBack, enabled = !busy, modifier = Modifier.size(48.dp)
            .testTag("settings-back")) {
            // Only the content description depends on home: the hub announces going back to the
            // diary, and every other screen announces going back to settings. The auto-mirrored
            // arrow flips in right-to-left layouts.
            Icon(Icons.AutoMirrored.Filled.ArrowBack, if (home)
                tr("Назад к дневнику", "Back to the diary") else tr("Назад к настройкам", "Back to settings"))
        }
        // weight(1f) gives the title whatever width the back and save buttons leave; longer titles
        // wrap to two lines and are then ellipsized.
        Text(title, Modifier.weight(1f).padding(horizontal = 4.dp),
            style = MaterialTheme.typography.titleLarge, maxLines = 2,
            overflow = TextOverflow.Ellipsis)
        // A null onSave means the screen has nothing to save, so the bar holds only the back
        // button and the title.
        if (onSave != null) {
            // Save is disabled while busy as well, so a second tap cannot start another save while
            // one is running.
            TextButton(onSave, Modifier.heightIn(min = 44.dp)
                .testTag("settings-save"), enabled = !busy) {
                // The label switches to the in-progress text for as long as busy is true.
                Text(if (busy) ru("Сохранение…") else ru("Сохранить"))
            }
        }
    }
}

/** Grouped, touch-stable menu by product area. Connection status is a trailing value on the
 *  account row. */
@Composable
fun SettingsHome(enabled: Boolean, b: JSONObject, account: String?, hub: SettingsHub,
                 onSources: () -> Unit, onSection: (String) -> Unit, onMemory: () -> Unit,
                 onHistory: () -> Unit) {
    // "LIGHT" and "DARK" map directly to labels. Any other result falls back to the current
    // LocalDayDark value, so on a dark day the row shows Dark even though no explicit theme is
    // stored.
    val themeValue = when (nullable(b, "theme")) {
        "LIGHT" -> tr("Светлая", "Light"); "DARK" -> tr("Тёмная", "Dark")
        else -> if (LocalDayDark.current) tr("Тёмная", "Dark") else tr("Светлая", "Light")
    }
    // Only "ru" and "en" get a name, each written in its own language; every other value reads as
    // following the system.
    val languageValue = when (nullable(b, "language")) {
        "ru" -> "русский"; "en" -> "English"; else -> tr("как в системе", "system")
    }
    // A null account gives the account row no trailing value at all. Any unrecognised string
    // counts as connected, so "ok" or an id would show "connected".
    val accountValue = when (account) {
        null -> null; "none" -> tr("не подключён", "not connected")
        "revoked" -> tr("отключён", "disconnected"); "choose" -> tr("выберите дневник", "choose a diary")
        else -> tr("подключён", "connected")
    }
    // Personal.
    HubGroup(tr("Личное", "Personal"), enabled, listOfNotNull(
        hub.onProfile?.let { HubRow("profile", tr("Профиль", "Profile"), Icons.Filled.Person, action = it) },
        hub.onAccount?.let { HubRow("account", tr("Аккаунт", "Account"), Icons.Filled.AccountCircle, accountValue, it) },
        HubRow("memory", tr("База знаний", "Knowledge base"), Icons.Filled.Psychology, action = onMemory),
    ))
    // Application look.
    HubGroup(tr("Приложение", "Application"), enabled, listOf(
        HubRow("language", tr("Язык", "Language"), Icons.Filled.Language, languageValue,
            action = { onSection("Язык") }),
        HubRow("appearance", tr("Внешний вид", "Appearance"), Icons.Filled.Palette, themeValue,
            action = { onSection("Внешний вид") }),
    ))
    // Data that flows in.
    HubGroup(tr("Данные", "Data"), enabled, listOf(
        HubRow("access", tr("Доступ к данным", "Data access"), Icons.Filled.Key, action = onSources),
        HubRow("health", tr("Здоровье и тренировки", "Health and workouts"), Icons.Filled.Favorite,
            action = { onSection("Здоровье и тренировки") }),
        HubRow("phone", tr("Использование телефона", "Phone usage"), Icons.Filled.Smartphone,
            nullable(b, "threshold")?.toIntOrNull()?.let { "$it ${tr("с", "s")}" },
            action = { onSection("Использование телефона") }),
        HubRow("day", tr("День и время", "Day and time"), Icons.Filled.Schedule,
            nullable(b, "rollover")?.toIntOrNull()?.let { "%02d:00".format(it) },
            action = { onSection("День и время") }),
    ))
    // Other devices & copies — actions for computers/backup/originals; computers fall back to the account action.
    HubGroup(tr("Устройства и копии", "Devices and copies"), enabled, listOfNotNull(
        hub.onComputers?.let { HubRow("computers", tr("Компьютеры", "Computers"), Icons.Filled.Devices, action = it) }
            ?: hub.onAccount?.let { HubRow("computers", tr("Компьютеры", "Computers"), Icons.Filled.Devices, action = it) },
        hub.onBackup?.let { HubRow("backup", tr("Резервная копия", "Backup copy"), Icons.Filled.Backup, action = it) },
        hub.onOriginals?.let { HubRow("originals", tr("Сохранённые оригиналы", "Saved originals"), Icons.Filled.Description, action = it) },
    ))
    // Device-level system.
    HubGroup(tr("Системные", "System"), enabled, listOfNotNull(
        hub.onDiagnostics?.let { HubRow("diagnostics", tr("Диагностика", "Diagnostics"), Icons.Filled.BugReport, action = it) },
        HubRow("about", tr("О приложении", "About"), Icons.Filled.Info, action = { onSection("О приложении") }),
        HubRow("history", tr("История настроек", "Settings history"), Icons.Filled.History, action = onHistory),
    ))
}

/**
 * Draws a group title followed by one surface card that holds all of the group's rows.
 */
@Composable private fun HubGroup(title: String, enabled: Boolean, rows: List<HubRow>) {
    // An empty list draws nothing, not even the title, so a group whose optional callbacks are all
    // null disappears from the hub.
    if (rows.isEmpty()) return
    // The title sits outside the card in a muted colour, so it reads as a header rather than as a
    // row.
    Text(title, style = MaterialTheme.typography.titleMedium,
        color = MaterialTheme.colorScheme.onSurfaceVariant)
    // One Surface wraps all rows, so the group shows as a single rounded card.
    Surface(shape = MaterialTheme.shapes.medium, color = MaterialTheme.colorScheme.surface) {
        Column {
            // Each row becomes a full-width ListItem at least 48dp tall with Role.Button. When
            // enabled is false, every row stays visible but ignores taps.
            rows.forEachIndexed { index, row ->
                ListItem(
                    headlineContent = { Text(row.label) },
                    leadingContent = { Icon(row.icon, null, tint = MaterialTheme.colorScheme.primary) },
                    trailingContent = {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The value is limited to one line and 200dp, so a long status string
                            // ellipsizes instead of squeezing the headline.
                            row.value?.let { Text(it, maxLines = 1, overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.widthIn(max = 200.dp),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelMedium) }
                            // The chevron is drawn on every row, including rows whose value is
                            // null.
                            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null)
                        }
                    },
                    colors = ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.surface),
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)
                        .testTag("settings-${row.tag}")
                        .clickable(enabled = enabled, role = Role.Button, onClick = row.action)
                )
                // Dividers go only between rows. With three rows, indexes 0 and 1 get one and
                // index 2, the lastIndex, does not.
                if (index < rows.lastIndex) {
                    // The divider is inset 56dp from the start edge rather than spanning the full
                    // card width.
                    HorizontalDivider(modifier = Modifier.padding(start = 56.dp))
                }
            }
        }
    }
}
