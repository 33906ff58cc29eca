/*
 * Lets an author edit an exact time as text: a start, an end unless [takenAt], a zone and an
 * optional offset, each held in saveable text state. Every keystroke goes through the local update
 * function, which stores all four texts, resolves them through AuthorTime.resolve and checks the
 * order with NoteEnd.valid. Only a fully valid set is rebuilt into an AuthorTime and passed to
 * onChange. The outcome is an error string or null, and a SideEffect copies that into the shared
 * validity map under "author-time".
 */
package app.ralrevel.preview

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import java.time.ZoneId

/** Vertical scroll of an author form with its own remembered position. */
@Composable
fun Modifier.authorVerticalScroll(): Modifier = verticalScroll(rememberScrollState())

/**
 * Exact-time fields of an author entry: local start, optional local end (none when [takenAt]),
 * the time zone and an optional UTC offset for a start that falls in an overlap. Each field
 * reports its validity to LocalAuthorValidity; a valid whole goes to [onChange]. With
 * [trustedIanaZones] the zone must be a region id known to the device.
 */
@Composable
fun AuthorTimeFields(
    value: AuthorTime,
    takenAt: Boolean,
    trustedIanaZones: Boolean,
    enabled: Boolean = true,
    onChange: (AuthorTime) -> Unit,
) {
    // This is the shared validity map; this composable owns only the "author-time" key in it.
    val validity = LocalAuthorValidity.current
    // A stored zone that ZoneId.of rejects falls back to the device zone, but only for seeding the
    // texts below; zoneText still keeps the raw stored value.
    val zone = runCatching { ZoneId.of(value.zone) }.getOrDefault(ZoneId.systemDefault())
    // The initial texts are seeded once; rememberSaveable has no keys, so a later [value] does not
    // reset what the author typed.
    var start by rememberSaveable { mutableStateOf(value.start.atZone(zone).toLocalDateTime().toString()) }
    // A missing end becomes an empty string, which update treats as no end.
    var end by rememberSaveable { mutableStateOf(value.end?.atZone(zone)?.toLocalDateTime()?.toString().orEmpty()) }
    var zoneText by rememberSaveable { mutableStateOf(value.zone) }
    // The offset text always starts empty, and empty is sent to resolve as null.
    var offset by rememberSaveable { mutableStateOf("") }
    var error by rememberSaveable { mutableStateOf<String?>(null) }
    // The two specific messages are computed here so update can compare a thrown message against
    // them by equality.
    val endInvalid = tr("Конец должен быть позже начала", "The end must be after the start")
    val zoneInvalid = tr("Неизвестный часовой пояс", "Unknown time zone")
    val invalid = tr("Проверьте дату и время", "Check the date and time")
    // All four texts are assigned before validation, so a field keeps showing invalid input. Any
    // throw inside runCatching, whether from require, ZoneId.of or resolve, becomes the error.
    // Only the end-order and zone messages pass through as they are; every other failure becomes
    // the generic date-and-time message.
    fun update(nextStart: String, nextEnd: String, nextZone: String, nextOffset: String) {
        start = nextStart; end = nextEnd; zoneText = nextZone; offset = nextOffset
        error = runCatching {
            // With [trustedIanaZones] off, any id that ZoneId.of accepts passes, including a fixed
            // offset such as "+03:00". With it on, the id must appear in the device's available
            // region ids.
            require(!trustedIanaZones || nextZone in ZoneId.getAvailableZoneIds()) { zoneInvalid }
            val id = ZoneId.of(nextZone)
            val from = AuthorTime.resolve(nextStart.trim(), nextZone, nextOffset.trim().ifEmpty { null })
            // The end is ignored when [takenAt] is set or the text is blank. It is resolved
            // without the offset text, which applies only to the start.
            val to = if (takenAt || nextEnd.isBlank()) null else AuthorTime.resolve(nextEnd.trim(), nextZone, null)
            require(NoteEnd.valid(from, to)) { endInvalid }
            // Each stored offset is the zone rules' offset in seconds at the resolved instant, for
            // example 7200 for a summer instant in Europe/Berlin. The end offset stays null when
            // there is no end.
            onChange(AuthorTime(from, to, nextZone, id.rules.getOffset(from).totalSeconds, to?.let { id.rules.getOffset(it).totalSeconds }))
        }.exceptionOrNull()?.let { it.message?.takeIf { m -> m == endInvalid || m == zoneInvalid } ?: invalid }
    }
    // This runs after every successful composition, so the map always holds the latest result of
    // update.
    SideEffect { validity["author-time"] = error == null }
    val format = tr("ГГГГ-ММ-ДДTЧЧ:ММ[:сс]", "YYYY-MM-DDTHH:MM[:ss]")
    OutlinedTextField(
        value = start,
        onValueChange = { update(it, end, zoneText, offset) },
        label = { Text(if (takenAt) tr("Время", "Time") else tr("Начало", "Start")) },
        supportingText = { Text(format) },
        singleLine = true,
        enabled = enabled,
        colors = entryFieldColors(),
        modifier = Modifier.fillMaxWidth().testTag("author-start"),
    )
    // A point in time has only one field, so the end field is omitted.
    if (!takenAt) {
        OutlinedTextField(
            value = end,
            onValueChange = { update(start, it, zoneText, offset) },
            label = { Text(tr("Конец", "End")) },
            supportingText = { Text(format) },
            singleLine = true,
            enabled = enabled,
            colors = entryFieldColors(),
            modifier = Modifier.fillMaxWidth().testTag("author-end"),
        )
    }
    OutlinedTextField(
        value = zoneText,
        onValueChange = { update(start, end, it, offset) },
        label = { Text(tr("Часовой пояс", "Time zone")) },
        singleLine = true,
        enabled = enabled,
        colors = entryFieldColors(),
        modifier = Modifier.fillMaxWidth().testTag("author-zone"),
    )
    OutlinedTextField(
        value = offset,
        onValueChange = { update(start, end, zoneText, it) },
        label = { Text(tr("UTC offset · необязательно", "UTC offset · optional")) },
        singleLine = true,
        enabled = enabled,
        colors = entryFieldColors(),
        modifier = Modifier.fillMaxWidth().testTag("author-offset"),
    )
    // Only the message is shown; the fields themselves keep their text and are not marked.
    error?.let {
        Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall, modifier = Modifier.testTag("author-time-error"))
    }
}
