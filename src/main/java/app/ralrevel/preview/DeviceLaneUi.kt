/*
 * Draws the phone and computer lane heads with per-lane entry counts and, on a tap, a bottom sheet
 * with that device's day. DeviceLaneHeader counts view.entries by layout kind, builds both labels,
 * and keeps the open lane in remembered state. DeviceDaySheet receives the matching label as its
 * title and clears that state through onClose, which removes the sheet. Inside the sheet, the
 * entries of the chosen kind are filtered once, turned into an app list, and passed to both the
 * hourly strip and the lazy app list. LaneHead only lays out an icon and a one-line label.
 */
package app.ralrevel.preview

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.material.icons.outlined.Computer
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Heads of the two device lanes above the timeline: the phone lane on the left, the computer lane
 * on the right, as TimelineGeometry places them; tapping a head opens that device's day. When no computer is
 * linked, a line says so until it is closed.
 */
@Composable
internal fun DeviceLaneHeader(view: DayView, computerLinked: Boolean?) {
    val english = english()
    // Entries whose layout is neither PHONE nor COMPUTER count in neither lane.
    val phone = view.entries.count { it.layout == TimelineKind.PHONE }
    val computer = view.entries.count { it.layout == TimelineKind.COMPUTER }
    // The closed hint uses rememberSaveable, so it stays closed across activity recreation. The
    // open lane uses plain remember, so a reopened screen starts with no sheet.
    var hintClosed by rememberSaveable { mutableStateOf(false) }
    // The lane whose device's day is open in the sheet.
    var lane by remember { mutableStateOf<TimelineKind?>(null) }
    // For example, 3 phone entries give "Phone · 3"; with 0 the count is left off and the label is
    // just "Phone".
    val phoneLabel = (if (english) "Phone" else "Телефон") + if (phone > 0) " · $phone" else ""
    val computerLabel = (if (english) "Computer" else "Компьютер") + if (computer > 0) " · $computer" else ""
    Column(Modifier.fillMaxWidth().testTag("device-lanes")) {
        Row(Modifier.fillMaxWidth().padding(start = 12.dp, end = 12.dp, top = 8.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            LaneHead(Icons.Filled.Smartphone, phoneLabel, Modifier.weight(1f).clickable { lane = TimelineKind.PHONE }.testTag("lane-phone"))
            LaneHead(Icons.Outlined.Computer, computerLabel, Modifier.weight(1f).clickable { lane = TimelineKind.COMPUTER }.testTag("lane-computer"))
        }
        // computerLinked is nullable: only an explicit false shows the hint, while null and true
        // both hide it.
        if (computerLinked == false && !hintClosed) {
            Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    tr("Компьютер не подключён: его активность здесь не появится.", "No computer is connected: its activity won't appear here."),
                    Modifier.weight(1f).testTag("computer-lane-hint"),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                IconButton(onClick = { hintClosed = true }, modifier = Modifier.size(44.dp)) {
                    ComposableSingletons.DeviceLaneUiLabels.closeIcon()
                }
            }
        }
    }
    // The sheet sits outside the Column and exists only while lane is non-null. Its title is the
    // same counted label as the tapped head, and closing it sets lane back to null.
    lane?.let { kind -> DeviceDaySheet(view, kind, if (kind == TimelineKind.PHONE) phoneLabel else computerLabel) { lane = null } }
}

/** The day of one device lane: its usage by local hour, then its apps, each opening its sessions when tapped. */
@Composable
private fun DeviceDaySheet(view: DayView, kind: TimelineKind, title: String, onClose: () -> Unit) {
    // Keyed on view and kind, so the filter reruns only when the day or the chosen lane changes.
    val sessions = remember(view, kind) { view.entries.filter { it.layout == kind } }
    // The app list is recomputed only when the filtered sessions change.
    val apps = remember(sessions) { deviceApps(sessions, visibleOnly = true) }
    // The paint key is picked by lane, and its accent colours the hour strip below.
    val paint = entryPaint(if (kind == TimelineKind.PHONE) "kind:APP_USAGE" else "kind:COMPUTER_ACTIVITY")
    // Held outside the row content so it survives recomposition of the sheet; null means no app is
    // expanded.
    val expanded = remember { mutableStateOf<String?>(null) }
    val rows = DeviceDayDetailsItemContent(apps, apps, expanded, english(), paint, view)
    ModalBottomSheet(onDismissRequest = onClose) {
        Text(title, Modifier.padding(horizontal = 16.dp), style = MaterialTheme.typography.titleLarge)
        Column(Modifier.padding(16.dp).testTag("device-hours")) { DeviceHours(view, sessions, paint.accent) }
        LazyColumn(Modifier.fillMaxWidth().padding(horizontal = 16.dp).testTag("device-day-sheet")) {
            // With no apps, one placeholder item is added, and items(0) below adds nothing after
            // it.
            if (apps.isEmpty()) item(content = ComposableSingletons.DayScreenLabels.noEntries)
            items(apps.size, itemContent = rows.content)
        }
        TextButton(onClick = onClose, content = ComposableSingletons.DayScreenLabels.close)
    }
}

@Composable
private fun LaneHead(icon: ImageVector, label: String, modifier: Modifier) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        // The icon has a null content description because the label next to it carries the
        // meaning.
        Icon(icon, null, Modifier.size(14.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        // Fixed at 160.dp wide and one line long, so a long label ends in an ellipsis instead of
        // wrapping.
        Text(
            label,
            Modifier.padding(start = 4.dp).width(160.dp),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
