/*
 * Builds a full-screen data-access dialog where the user grants health, calendar and app-usage
 * access and refreshes collection. Three expandable sections share one saveable selection, so at
 * most one is open at a time. Flows from the collectors (status, running, notice) drive the page;
 * while running is true the action buttons are disabled. Each permission or settings activity
 * result, and the refresh button, ends in collect, which requests a foreground run and then calls
 * schedule on the collectors. The issues list is reloaded whenever status changes and is shown
 * with a Retry button.
 */
package app.ralrevel.preview

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import java.time.LocalDate
import kotlinx.coroutines.launch

/**
 * Shows the dialog; onDismiss is called from both the system dismiss request and the top bar's
 * back action, and day is passed only to the calendar section.
 */
@Composable
fun SourceControls(g: PreviewGraph, day: LocalDate, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These three values are collected from flows, so a change in collector status, the running
    // flag or the notice recomposes the page without polling.
    val status by g.collectors.status.collectAsState()
    val running by g.collectors.foreground.running.collectAsState()
    val notice by g.collectors.foreground.notice.collectAsState()
    // Plain remember, not saveable: after recreation connected starts as false until the effect
    // below recomputes it.
    var connected by remember { mutableStateOf(false) }
    var issues by remember { mutableStateOf(emptyList<String>()) }
    // Открытая секция; по умолчанию все свёрнуты, значение переживает пересоздание экрана.
    var selected by rememberSaveable { mutableStateOf<String?>(null) }
    // Connected means at least one requested health permission is granted, not all of them; for
    // example, 1 of 5 granted gives a non-empty intersection and true.
    LaunchedEffect(Unit) { connected = g.collectors.health.granted().intersect(g.collectors.health.permissions).isNotEmpty() }
    // Список проблем перечитывается при каждой смене статуса.
    LaunchedEffect(status) { issues = g.collectors.issues() }
    // The Health Connect contract takes a set of permission strings and hands back the granted
    // subset, which the callback below does not read.
    val permissions = PermissionController.createRequestPermissionResultContract()
    // The result is ignored even when the user grants nothing; a collection is still started.
    val request = rememberLauncherForActivityResult(permissions) {
        // The background request uses the same launcher and its result holds only that
        // permission, so connected is re-read from the granted health permissions after every
        // result.
        scope.launch { connected = g.collectors.health.granted().intersect(g.collectors.health.permissions).isNotEmpty() }
        collect(g)
    }
    // The returned activity result is ignored as well: after the user comes back from the
    // usage-access settings screen, collection is started again whatever they chose there.
    val usage = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        collect(g)
    }
    // Full width and decorFitsSystemWindows = false let the dialog cover the whole screen, so the
    // safeDrawingPadding below keeps content clear of the system bars.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
    ) {
        PageSystemBars()
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Column(Modifier.fillMaxSize().safeDrawingPadding()) {
                ScreenTopBar(tr("Доступ к данным", "Data access"), onDismiss, false, "sources-back")
                // weight(1f) gives the scrolling column the height left under the top bar, so the
                // bar stays fixed while the sections scroll.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                        .padding(16.dp)
                        .testTag("sources-page"),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    Text(tr(
                        "Выберите, какие данные добавлять в дневник. Доступ можно отозвать в настройках Android.",
                        "Choose which data to add to the diary. Access can be revoked in the Android settings."
                    ), style = MaterialTheme.typography.bodyMedium)

                    // Each onToggle either sets its own id or clears the selection, so opening one
                    // section closes any other, and tapping the open header collapses it.
                    AccessSection(
                        id = "health",
                        title = tr("Здоровье — Health Connect", "Health — Health Connect"),
                        icon = Icons.Filled.Favorite,
                        expanded = selected == "health",
                        onToggle = { selected = if (selected == "health") null else "health" },
                    ) {
                        Text(tr(
                            "Сон, тренировки, пульс, шаги и измерения. Вы выбираете разрешённые категории в системном окне.",
                            "Sleep, workouts, heart rate, steps and measurements. You choose the allowed categories in the system window."
                        ))
                        Text(tr(
                            "Данные здоровья поступают только через Health Connect. Разрешите часам, весам и приложениям питания записывать туда данные, а RalreVel — читать их. " +
                                    "Записи появляются после передачи приложением-источником, иногда с задержкой. RalreVel ничего не записывает в Health Connect; медицинские документы оттуда пока не импортируются.",
                            "Health data arrives only through Health Connect. Allow your watch, scales and nutrition apps to write there and RalreVel to read it. " +
                                    "Entries appear after the source app hands them over, sometimes with a delay. RalreVel writes nothing to Health Connect; medical documents are not imported from it yet."
                        ), style = MaterialTheme.typography.bodySmall)
                        // When connected or when Health Connect is available, the permission
                        // request is launched; only when neither holds is the store page opened. A
                        // connected user therefore gets the request without the availability
                        // check.
                        Button(onClick = {
                            if (connected) request.launch(g.collectors.health.permissions)
                            // Если Health Connect недоступен, открываем его страницу в Google Play.
                            else if (g.collectors.health.available()) request.launch(g.collectors.health.permissions)
                            else context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.healthdata")))
                        }, Modifier.fillMaxWidth().testTag("access-health-grant"), enabled = !running) {
                            Text(tr("Выбрать разрешения здоровья…", "Choose health permissions…"))
                        }
                        // Shown only when backgroundSupported() is true; it reuses the same
                        // launcher with a one-element set holding just the background-read
                        // permission.
                        if (g.collectors.health.backgroundSupported()) OutlinedButton(
                            onClick = {
                                request.launch(setOf("android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND"))
                            },
                            enabled = !running
                        ) {
                            Text(tr("Оставить доступ в фоне активным", "Keep background access active"))
                        }
                        // Настройки Health Connect — только когда он доступен.
                        if (g.collectors.health.available()) TextButton(
                            onClick = { context.startActivity(Intent(HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS)) },
                            enabled = !running
                        ) {
                            Text(tr("Открыть настройки Health Connect", "Open Health Connect settings"))
                        }
                        // This line reflects connected, which is refreshed only on first
                        // composition and after each permission result, not after returning from
                        // the Health Connect settings screen.
                        Text(
                            if (connected) tr("Доступ к данным здоровья разрешён.", "Access to health data is allowed.")
                            else tr("Доступ к данным здоровья ещё не разрешён.", "Access to health data is not allowed yet."),
                            style = MaterialTheme.typography.bodySmall
                        )
                        HorizontalDivider()
                        // HealthSources is composed only while this section is expanded, because
                        // AccessSection calls content only in that case.
                        HealthSources(g)
                    }

                    AccessSection(
                        id = "calendars",
                        title = tr("Календари", "Calendars"),
                        icon = Icons.Filled.CalendarMonth,
                        expanded = selected == "calendars",
                        onToggle = { selected = if (selected == "calendars") null else "calendars" },
                    ) { CalendarControls(g, day) }

                    AccessSection(
                        id = "phone",
                        title = tr("Приложения телефона", "Phone apps"),
                        icon = Icons.Filled.Smartphone,
                        expanded = selected == "phone",
                        onToggle = { selected = if (selected == "phone") null else "phone" },
                    ) {
                        Text(tr(
                            "Время в приложениях телефона по данным Android. Сохраняются итоги всех приложений за сеанс; системная история может быть неполной, пробелы не считаются нулевым использованием.",
                            "Time in phone apps as reported by Android. The totals of every app in a session are saved; the system history can be incomplete, and gaps are not counted as zero use."
                        ))
                        // The package: data URI points the usage-access settings at this app's own
                        // package name, taken from the current context.
                        Button(
                            onClick = {
                                usage.launch(
                                    Intent(
                                        Settings.ACTION_USAGE_ACCESS_SETTINGS,
                                        Uri.parse("package:${context.packageName}")
                                    )
                                )
                            },
                            Modifier.fillMaxWidth().testTag("access-usage-grant"),
                            enabled = !running
                        ) {
                            Text(tr("Включить доступ к данным использования", "Enable usage data access"))
                        }
                    }

                    // The same collect path that the activity results use; the button text
                    // switches to the refreshing label while running is true.
                    OutlinedButton(
                        onClick = { collect(g) },
                        Modifier.fillMaxWidth().testTag("access-refresh"),
                        enabled = !running
                    ) {
                        Icon(Icons.Filled.Refresh, contentDescription = null, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(8.dp))
                        Text(if (running) tr("Обновление…", "Refreshing…") else tr("Обновить данные", "Refresh data"))
                    }
                    // Status is rendered through localizedStatus with the current language flag
                    // rather than shown raw.
                    Text(localizedStatus(status, english()), color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall)
                    notice?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                    // Each issue is its own text line; the list is empty until the status effect
                    // has loaded it.
                    issues.forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
                    if (issues.isNotEmpty()) {
                        // Retry runs retryRetiredCollectors in the composition scope, so it is cancelled if
                        // the dialog leaves composition. It is not blocked by the refresh path,
                        // only by running.
                        TextButton(onClick = { scope.launch { retryRetiredCollectors(g) } }, enabled = !running) {
                            Text(tr("Повторить", "Retry"))
                        }
                    }
                }
            }
        }
    }
}

/**
 * A card with a clickable header, marked with Role.Button for accessibility, plus a body shown
 * only when expanded; the chevron icon follows expanded, and the id forms the test tag
 * access-<id>.
 */
@Composable
private fun AccessSection(
    id: String,
    title: String,
    icon: ImageVector,
    expanded: Boolean,
    onToggle: () -> Unit,
    content: @Composable () -> Unit,
) {
    Surface(shape = MaterialTheme.shapes.medium, color = MaterialTheme.colorScheme.surfaceVariant) {
        Column {
            ListItem(
                headlineContent = { Text(title) },
                leadingContent = { Icon(icon, contentDescription = null) },
                trailingContent = {
                    Icon(
                        if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                        contentDescription = null
                    )
                },
                modifier = Modifier.testTag("access-$id")
                    .clickable(role = Role.Button, onClick = onToggle),
                colors = ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
            )
            // A collapsed section composes no content at all, so the composables inside it start
            // fresh each time the section is opened.
            if (expanded) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) { content() }
            }
        }
    }
}

/**
 * A plain, non-suspend helper that click handlers and activity-result callbacks can call directly:
 * it asks for a foreground collection first and then calls schedule.
 */
private fun collect(graph: PreviewGraph) {
    graph.collectors.foreground.request()
    graph.collectors.schedule()
}
