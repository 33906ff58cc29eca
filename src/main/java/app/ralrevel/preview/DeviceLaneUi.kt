package app.ralrevel.preview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.material.icons.outlined.Computer
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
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
 * on the right, as TimelineGeometry places them. When no computer is linked, a line says so until
 * it is closed.
 */
@Composable
internal fun DeviceLaneHeader(view: DayView, computerLinked: Boolean?) {
    val english = english()
    val phone = view.entries.count { it.layout == TimelineKind.PHONE }
    val computer = view.entries.count { it.layout == TimelineKind.COMPUTER }
    var hintClosed by rememberSaveable { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().testTag("device-lanes")) {
        Row(Modifier.fillMaxWidth().padding(start = 12.dp, end = 12.dp, top = 8.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            LaneHead(Icons.Filled.Smartphone, (if (english) "Phone" else "Телефон") + if (phone > 0) " · $phone" else "", Modifier.weight(1f))
            LaneHead(Icons.Outlined.Computer, (if (english) "Computer" else "Компьютер") + if (computer > 0) " · $computer" else "", Modifier.weight(1f))
        }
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
}

@Composable
private fun LaneHead(icon: ImageVector, label: String, modifier: Modifier) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(14.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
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
