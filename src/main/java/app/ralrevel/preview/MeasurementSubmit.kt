/*
 * Saves a measurement edit by rebuilding its JSON record and meta and passing them to
 * graph.personal.saveMeasurement. Each attempt starts from an editor snapshot's observation, or
 * from the saved JSON text in initialState and metaState when there is none, and then applies the
 * fields named in dirtyState. A rebase conflict makes the loop re-read the editor and rebuild on
 * top of it; the code after the loop runs the same build once more with no catch.
 */
package app.ralrevel.preview

import androidx.compose.runtime.MutableState
import java.time.Duration
import java.time.ZoneId
import org.json.JSONObject

/**
 * dirtyState holds comma-separated field tokens such as "value,time", and each check after split
 * is an exact match, so a token with surrounding spaces matches nothing.
 */
internal suspend fun submitMeasurement(
    fresh: MeasurementEditor?,
    graph: PreviewGraph,
    base: MeasurementEditor,
    user: Boolean,
    action: String,
    initialState: MutableState<String>,
    metaState: MutableState<String>,
    replayWholeState: MutableState<Boolean>,
    dirtyState: MutableState<String>,
    numberState: MutableState<String>,
    titleState: MutableState<String>,
    textState: MutableState<String>,
    atState: MutableState<String>,
    zoneState: MutableState<String>,
    offsetState: MutableState<String>,
    expectedRevState: MutableState<Long>,
    expectedGenState: MutableState<Long>,
): String {
    var current = fresh
    // Without a fresh snapshot, a rebase conflict is retried twice on a re-read editor; the last attempt lets errors through.
    repeat(if (fresh == null) 2 else 0) {
        try {
            val source = current
            // Parsing the toString() text builds new JSON objects on each attempt, so edits from a
            // failed attempt are not carried into the next one.
            val record = JSONObject(source?.observation?.record?.toString() ?: initialState.value)
            val meta = JSONObject(source?.observation?.meta?.toString() ?: metaState.value)
            // A record with no manual object gets a new one with null title and text. When the
            // record already has one, org.json returns that same object, so title and text edits
            // reach the record even when user is false.
            val manual = record.optJSONObject("manual") ?: json("title" to null, "text" to null)
            // Replay runs only when a snapshot was read. It receives the saved initial record and
            // meta alongside the re-read ones, with manual as the notes.
            if (replayWholeState.value && source != null) {
                replayMeasurement(
                    record = record,
                    meta = meta,
                    saved = JSONObject(initialState.value),
                    savedMeta = JSONObject(metaState.value),
                    notes = manual,
                )
            }
            if (dirtyState.value.split(',').contains("value")) {
                (record.getJSONObject("single")).put("value", json("f64" to bits(numeric(numberState.value))))
            }
            if (dirtyState.value.split(',').contains("title")) manual.put("title", titleState.value)
            if (dirtyState.value.split(',').contains("text")) manual.put("text", textState.value)
            if (user) record.put("manual", manual)
            // A time edit moves the end by the same span as the start, which keeps the duration.
            // For example, moving the start from 10:00 to 10:30 shifts an end of 11:00 to 11:30.
            if (dirtyState.value.split(',').contains("time")) {
                val oldStart = AuthorTime.at(record.getJSONObject("start"))
                val newStart = AuthorTime.resolve(atState.value, zoneState.value, offsetState.value)
                val end = record.optJSONObject("end")
                if (end != null) {
                    val oldEnd = AuthorTime.at(end)
                    record.put("end", instant(oldEnd.plus(Duration.between(oldStart, newStart))))
                }
                record.put("start", instant(newStart))
                // single.at is cleared. The meta stores the zone and its UTC offset in seconds at
                // the new start, for example 7200 for a zone at +02:00.
                record.getJSONObject("single").put("at", JSONObject.NULL)
                meta.put("zone", zoneState.value)
                meta.put("startOffset", ZoneId.of(zoneState.value).rules.getOffset(newStart).totalSeconds)
            }
            // With no snapshot, the base editor is sent with the rev and generation held in the UI
            // state. The last argument tells saveMeasurement whether a snapshot was used.
            val author = source ?: base.copy(rev = expectedRevState.value, generation = expectedGenState.value)
            return graph.personal.saveMeasurement(author, MetricObservation(meta, record), action, source != null)
        } catch (cause: Exception) {
            // Only failures that SaveRebase.moved accepts are retried; all others propagate at
            // once.
            if (!SaveRebase.moved(cause)) throw cause
            current = graph.store.readSnapshot {
                val retry = graph.personal.measurement(base.id)
                // For conflict, retired or blocked status, observation and effectiveAt come from a
                // second read with the flag set to true, while the other fields keep the first
                // read's values.
                if (retry.status !in setOf("conflict", "retired", "blocked")) return@readSnapshot retry
                val raw = graph.personal.measurement(base.id, true)
                retry.copy(observation = raw.observation, effectiveAt = raw.effectiveAt)
            }
        }
    }
    // This point is reached when fresh was given or when both retries hit a moved conflict. The
    // build below mirrors the loop body, so any change to one must be made to the other.
    val final = current
    val record = JSONObject(final?.observation?.record?.toString() ?: initialState.value)
    val meta = JSONObject(final?.observation?.meta?.toString() ?: metaState.value)
    val manual = record.optJSONObject("manual") ?: json("title" to null, "text" to null)
    if (replayWholeState.value && final != null) {
        replayMeasurement(
            record = record,
            meta = meta,
            saved = JSONObject(initialState.value),
            savedMeta = JSONObject(metaState.value),
            notes = manual,
        )
    }
    if (dirtyState.value.split(',').contains("value")) {
        record.getJSONObject("single").put("value", json("f64" to bits(numeric(numberState.value))))
    }
    if (dirtyState.value.split(',').contains("title")) manual.put("title", titleState.value)
    if (dirtyState.value.split(',').contains("text")) manual.put("text", textState.value)
    if (user) record.put("manual", manual)
    if (dirtyState.value.split(',').contains("time")) {
        val old = AuthorTime.at(record.getJSONObject("start"))
        val start = AuthorTime.resolve(atState.value, zoneState.value, offsetState.value)
        val end = record.optJSONObject("end")
        if (end != null) {
            val oldEnd = AuthorTime.at(end)
            record.put("end", instant(oldEnd.plus(Duration.between(old, start))))
        }
        record.put("start", instant(start))
        record.getJSONObject("single").put("at", JSONObject.NULL)
        meta.put("zone", zoneState.value)
        meta.put("startOffset", ZoneId.of(zoneState.value).rules.getOffset(start).totalSeconds)
    }
    val author = final ?: base.copy(rev = expectedRevState.value, generation = expectedGenState.value)
    return graph.personal.saveMeasurement(author, MetricObservation(meta, record), action, final != null)
}
