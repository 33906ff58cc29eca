/*
 * Renders a compact summary card for one or more device sessions: a header with icon, title and
 * total active time, an optional second line with the time range and comment count, then per-app
 * usage rows and a "more" count. deviceApps merges app totals across entries and orders them, and
 * deviceCount builds the English or Russian count phrase used as the title. Every size threshold
 * is multiplied by a factor built from the font scale and the preview scale preference, so the
 * same card drops parts as it shrinks.
 */
package app.ralrevel.preview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Russian uses three plural forms: a count ending in 1 but not 11 takes the singular, one ending
 * in 2 to 4 but not 12 to 14 takes the second form, and all others take the third, so 21 gives "21
 * сеанс", 3 gives "3 сеанса" and 12 gives "12 сеансов"; English is singular only for exactly 1.
 */
fun deviceCount(
    count: Int,
    en: Boolean,
    sessions: Boolean,
): String = if (en) {
  val noun = if (sessions) if (count == 1) "session" else "sessions" else if (count == 1) "app" else "apps"
  "$count $noun"
} else {
  val noun = if (count % 10 == 1 && count % 100 != 11) {
    if (sessions) "сеанс" else "приложение"
  } else if (count % 10 in 2..4 && count % 100 !in 12..14) {
    if (sessions) "сеанса" else "приложения"
  } else if (sessions) {
    "сеансов"
  } else {
    "приложений"
  }
  "$count $noun"
}

/**
 * Totals are keyed by app id, falling back to the label when the id is empty, and summed as ms *
 * 1_000_000 + nanos, so 2 ms and 500 ns gives 2,000,500; the label comes from the first row, and
 * equal times are ordered by id.
 */
fun deviceApps(entries: List<DayEntry>, visibleOnly: Boolean): List<DeviceAppUsage> =
  entries.flatMap { entry -> entry.appTotals.filter { !visibleOnly || it.visible }.map { it to entry } }
    .groupBy { (app, _) -> app.app.ifEmpty { app.label } }
    .map { (id, rows) ->
      DeviceAppUsage(id, rows.first().first.label, rows.sumOf { (app, _) -> app.ms * 1_000_000L + app.nanos }, rows)
    }
    .sortedWith(compareByDescending<DeviceAppUsage> { it.nanos }.thenBy { it.id })

@Composable
fun DeviceSessionContent(
    entries: List<DayEntry>,
    paint: EntryPaint,
    width: Float,
    height: Float,
    en: Boolean,
    modifier: Modifier = Modifier,
) {
  val scale = LocalPreviewPreferences.current.scale
  // The font scale is never taken below 1, so larger text widens the thresholds but smaller text
  // never narrows them.
  val density = LocalDensity.current.fontScale.coerceAtLeast(1f) * scale
  val apps = remember(entries) { deviceApps(entries, visibleOnly = true) }
  val active = entries.sumOf { it.amount?.activeNanos ?: 0L }
  val total = DayFormat.duration(active, en)
  val comments = entries.sumOf { it.commentItems.size }
  // The list must hold at least one entry, because first() throws on an empty list.
  val lead = entries.first()
  // Several entries give a session count, a single app gives its label, and otherwise the title is
  // an app count, which reads "0 apps" when nothing is visible.
  val title = when {
    entries.size > 1 -> deviceCount(entries.size, en, sessions = true)
    apps.size == 1 -> apps.first().label
    else -> deviceCount(apps.size, en, sessions = false)
  }
  // Number of app rows that fit below the header; none when the card is too narrow.
  val available = if (width >= 108f * density) {
    ((height - 52f * density) / (19f * density)).toInt().coerceAtLeast(0)
  } else {
    0
  }
  // One row is left for the "more" line when not all apps fit.
  val shown = if (apps.size > available && available > 1) available - 1 else minOf(available, apps.size)
  // With a factor of 1 and a height of 128, (128 - 52) / 19 gives 4 rows, so 6 apps show 3 rows
  // plus "More: 3", while 4 apps show all 4 rows.
  Column(
    modifier = modifier.padding(horizontal = 4.dp, vertical = 3.dp),
    verticalArrangement = Arrangement.spacedBy(2.dp),
  ) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.CenterVertically) {
      if (width >= 96f * density || apps.isEmpty()) EntryIcon(lead, Modifier.size(14.dp), paint.accent)
      // When no rows fit, app icons replace the title; capacity adds back the 2 dp gap that the
      // last icon lacks, so a width of 50 at scale 1 gives 52 / 16, which is 3 icons.
      if (available == 0 && apps.isNotEmpty()) BoxWithConstraints(Modifier.weight(1f)) {
          val packIcon = 14f * scale
          val capacity = ((maxWidth + 2.dp) / (2.dp + packIcon.dp)).toInt().coerceIn(0, apps.size)
          val titleFits = height < 44f * density && apps.size == 1 && maxWidth > (36f * density).dp + packIcon.dp
          Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.CenterVertically) {
            apps.take(capacity).forEach { AppIcon(it.id, Modifier.size(packIcon.dp).testTag("feed-app-icon"), it.label) }
            if (titleFits) Text(apps.first().label, color = paint.text, maxLines = 1, overflow = TextOverflow.Ellipsis, style = caption(11f, scale))
          }
      } else Text(
          title,
          color = paint.text,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
          style = title(12f, scale),
          modifier = Modifier.weight(1f),
      )
      // The total is dropped on narrow cards unless there are no apps to show.
      if (width >= 76f * density || apps.isEmpty()) {
        Text(total, color = paint.accent, maxLines = 1, overflow = TextOverflow.Ellipsis, style = title(12f, scale))
      }
    }
    if (height >= 44f * density) {
      Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.CenterVertically) {
          val timing = lead.timing
          // The range runs from the lead entry's start to the latest end over all entries, using a
          // start when an entry has no end, in the lead's zone.
          val time = timing?.let { open ->
            val close = entries.maxOf { entry ->
              val item = entry.timing!!
              item.end ?: item.start
            }
            DayFormat.range(open.start, close, open.zone)
          }
          // When the header shows icons, the title moves to this line; an entry without timing
          // leaves it empty.
          val detail = if (available == 0) title else time ?: ""
          Text(detail, color = paint.caption, maxLines = 1, overflow = TextOverflow.Ellipsis, style = caption(10f, scale), modifier = Modifier.weight(1f))
          if (comments > 0) {
            Icon(Icons.AutoMirrored.Outlined.Chat, contentDescription = null, tint = paint.caption, modifier = Modifier.size(12.dp))
            Text(comments.toString(), color = paint.caption, style = caption(10f, scale))
          }
      }
    }
    apps.take(shown).forEach { usage ->
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
          AppIcon(usage.id, Modifier.size((14f * scale).dp).testTag("feed-app-icon"))
          Text(usage.label, color = paint.text, maxLines = 1, overflow = TextOverflow.Ellipsis, style = caption(11f, scale), modifier = Modifier.weight(1f))
          Text(DayFormat.duration(usage.nanos, en), color = paint.caption, maxLines = 1, style = caption(10f, scale))
        }
    }
    // The "more" line appears only when a row was reserved for it, so with room for a single row
    // it is omitted.
    if (shown < apps.size && available > 1) Text(
        "${if (en) "More: " else "Ещё: "}${apps.size - shown}",
        color = paint.caption,
        maxLines = 1,
        style = caption(10f, scale),
    )
  }
}
