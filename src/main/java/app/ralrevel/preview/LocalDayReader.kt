/*
 * Builds the read-only views of one local day, and of single entries, from SQL rows read through
 * `s.query` and `s.scalar`. `day` and `stored` run `daySnapshot` inside `s.readSnapshot`.
 * `daySnapshot` turns usage sessions, unsent collector sessions, notes, note overlays, core
 * events, measurements and measurement comments into `DayEntry` cards. Each card goes either into
 * the visible list or into a hidden list, and both lists end up in one `DayView`. `pulse` and
 * `daySnapshot` share the same source filter, built with `sourceEnabled` from the JSON settings
 * context. Helpers format times and durations, and load note text that lives in downloaded `.bin`
 * files under `directory`.
 */
package app.ralrevel.preview

import android.database.Cursor
import org.json.JSONObject
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * `directory` holds downloaded files named `<uuid>.bin`. `measured`, when given, receives each
 * stage name of `daySnapshot` with the nanoseconds spent since the previous stage.
 */
class LocalDayReader(
    private val s: NativeStore,
    private val directory: File,
    private val measured: ((String, Long) -> Unit)? = null
) {
    /**
     * Note text prepared for display. `long` is set only when the source file exceeds 65,536
     * bytes, and `pending` marks placeholder text shown while the file is not yet verified on
     * disk.
     */
    data class OriginalText(
        val text: String,
        val long: LongText? = null,
        val pending: Boolean = false,
        val fromFile: Boolean = false
    )

    fun latestDay(): LocalDate = DayWindows(s).current(Instant.now())

    fun context(): JSONObject = SettingsStore(s).context()

    /**
     * `includePulse = false` skips the pulse query and returns an empty pulse list, and the
     * resulting `DayView` records that pulse was skipped.
     */
    fun day(day: LocalDate, includePulse: Boolean = true): DayView = s.readSnapshot { daySnapshot(day, includePulse) }

    /**
     * Returns one page of core events in [from, to). Events with an end must overlap the range,
     * and point events must start inside it. Rows are ordered by (start_s, start_n, id), so
     * `after` must carry that same triple of the last row already seen.
     */
    fun storedRecords(
        from: Instant,
        to: Instant,
        sleepOnly: Boolean,
        after: Triple<Long, Int, ByteArray>?,
        limit: Int
    ): List<StoredRecord> = s.readSnapshot {
        var afterClause = ""
        // With `sleepOnly`, the join keeps only events whose current revision also has a row in
        // `live_sleep_event`.
        val join = if (sleepOnly) " JOIN live_sleep_event k ON k.id=x.id AND k.rev=x.rev" else ""
        // The window bounds are listed twice because the WHERE clause has two branches, one for
        // events with an end and one for point events. Each branch binds its own four
        // placeholders.
        val args = mutableListOf<Any>(
            from.epochSecond, from.nano, to.epochSecond, to.nano,
            from.epochSecond, from.nano, to.epochSecond, to.nano
        )
        // Keyset pagination: only rows ordered after the given position, at most limit + 1 of them.
        if (after != null) {
            args.add(after.first)
            args.add(after.second)
            args.add(after.third)
            afterClause = " AND (x.start_s,x.start_n,x.id)>(?,?,?)"
        }
        // One extra row is fetched so the caller can tell another page exists. For example, limit
        // 50 asks for up to 51 rows.
        args.add(limit + 1)
        val rows = s.query(
            "SELECT x.id,x.start_s,x.start_n FROM live_core_event x$join WHERE ((x.end_s IS NOT NULL AND (x.end_s,x.end_n)>(?,?) AND (x.start_s,x.start_n)<(?,?)) OR (x.end_s IS NULL AND (x.start_s,x.start_n)>=(?,?) AND (x.start_s,x.start_n)<(?,?)))$afterClause ORDER BY x.start_s,x.start_n,x.id LIMIT ?",
            *args.toTypedArray()
        ).use { cursor ->
            buildList<Triple<Long, Int, ByteArray>> {
                while (cursor.moveToNext()) {
                    // The triple is built in cursor order 1, 2, 0, so it comes out as (start_s,
                    // start_n, id). That matches the keyset tuple and can be passed back as
                    // `after`.
                    add(Triple(cursor.getLong(1), cursor.getInt(2), cursor.getBlob(0)))
                }
            }
        }
        // Each id is resolved to a full record through `CoreDayReader.target`, with this reader's
        // `annotations` attached to the record.
        rows.map { row ->
            StoredRecord(CoreDayReader(s, directory).target(row.third) { annotations(it) }, row)
        }
    }

    /**
     * Returns the day window together with the pulse minutes that fall inside it, counting only
     * sources allowed by the settings context.
     */
    fun pulse(day: LocalDate): Pair<NativeDayWindow, List<PulseMinute>> = s.readSnapshot {
        val context = context()
        val window = DayWindows(s).window(day, Instant.now())
        // Every row of `source` is checked with `sourceEnabled`, and only the `sid` values of
        // enabled sources are kept.
        val enabledSources = s.query("SELECT sid,origin,package,device FROM source").use { cursor ->
            buildList<Long> {
                while (cursor.moveToNext()) {
                    if (sourceEnabled(
                            context,
                            cursor.getString(1),
                            if (cursor.isNull(2)) null else String(cursor.getBlob(2), Charsets.UTF_8),
                            cursor.getBlob(3).uuid()
                        )
                    ) {
                        add(cursor.getLong(0))
                    }
                }
            }
        }
        // When no source is enabled, the predicate is the SQL literal 0, which SQLite treats as
        // false, so no pulse rows match. This avoids building an invalid `IN ()` list.
        window to PulseDayQuery.read(
            s,
            window.start.epochSecond,
            window.start.nano,
            window.end.epochSecond,
            window.end.nano,
            if (enabledSources.isEmpty()) "0" else "m.source IN (${enabledSources.joinToString(",")})"
        )
    }

    /**
     * Cards are collected in a fixed order: synced sessions, unsent collector sessions, notes,
     * overlays, core events, measurements and measurement comments. Timing stages are reported
     * between these groups, and the elapsed total is computed at the end.
     */
    private fun daySnapshot(day: LocalDate, includePulse: Boolean): DayView {
        val started = System.nanoTime()
        val context = context()
        var lastNanos = started
        // Each call reports the time since the previous call, or since `started` for the first
        // stage. For example, stages ending at 2 ms and 7 ms report 2 ms and 5 ms.
        fun measuredStage(name: String) {
            val now = System.nanoTime()
            measured?.invoke(name, now - lastNanos)
            lastNanos = now
        }
        // Hidden sessions and sessions without any app above the threshold go to [hidden], the rest to [visible].
        fun session(hidden: MutableList<DayEntry>, visible: MutableList<DayEntry>, entry: DayEntry) {
            val status = if (entry.userHidden) {
                // A hidden entry keeps "conflict" or "retired" as its status, and any other reason
                // becomes "hidden".
                if (entry.visibilityStatus in setOf("conflict", "retired")) entry.visibilityStatus!! else "hidden"
            } else {
                val visibleApps = entry.visibleApps
                // A null app list counts as visible. Only an empty list moves the session to the
                // hidden list, with status "threshold".
                if (visibleApps == null || visibleApps.isNotEmpty()) {
                    visible += entry
                    return
                }
                "threshold"
            }
            hidden += entry.copy(visibilityStatus = status)
        }
        // Reads an epoch second and, from the column right after it, the nanoseconds.
        fun instant(cursor: Cursor, index: Int) = Instant.ofEpochSecond(cursor.getLong(index), cursor.getInt(index + 1).toLong())
        fun active(milliseconds: Long, nanos: Int) = milliseconds * 1_000_000L + nanos
        val window = DayWindows(s).window(day, Instant.now())
        val zone = window.zone
        val start = window.start.epochSecond
        val startNano = window.start.nano
        val end = window.end.epochSecond
        val endNano = window.end.nano
        val enabledSources = s.query("SELECT sid,origin,package,device FROM source").use { cursor ->
            buildList<Long> {
                while (cursor.moveToNext()) {
                    if (sourceEnabled(
                            context,
                            cursor.getString(1),
                            if (cursor.isNull(2)) null else String(cursor.getBlob(2), Charsets.UTF_8),
                            cursor.getBlob(3).uuid()
                        )
                    ) {
                        add(cursor.getLong(0))
                    }
                }
            }
        }
        // This is the same filter that `pulse` builds, and "0" again stands for "no source
        // enabled".
        val sourcePredicate = if (enabledSources.isEmpty()) "0" else "m.source IN (${enabledSources.joinToString(",")})"
        measuredStage("context")
        val pulse = if (includePulse) PulseDayQuery.read(s, start, startNano, end, endNano, sourcePredicate) else emptyList()
        measuredStage("pulse")
        val stored = mutableListOf<DayEntry>()
        val hiddenSessions = mutableListOf<DayEntry>()
        val hiddenNotes = mutableListOf<DayEntry>()
        // The threshold defaults to 180 seconds and is clamped to one day. For example, 100000
        // becomes 86400 and -5 becomes 0.
        val threshold = context.optInt("appThresholdSeconds", 180).coerceIn(0, 86_400)
        // Targets are kept as UUID strings because `ByteArray` compares by reference. Converting
        // with `uuid()` lets `in` match equal ids.
        val pendingTargets = s.query("SELECT DISTINCT target FROM pending_correction WHERE target IS NOT NULL").use { cursor ->
            buildSet<String> {
                while (cursor.moveToNext()) add(cursor.getBlob(0).uuid())
            }
        }
        // Synced sessions at their current revision. Sessions whose collector item is not yet
        // synced are skipped here, because the next query shows them from `collector_session`.
        // start_s is selected twice, at index 3 for the subtitle and at index 8 for `instant`.
        s.query(
            "SELECT x.id,x.rev,x.platform,x.start_s,x.end_s,x.active_ms,x.remainder_nanos,x.state,x.start_s,x.start_n,x.end_s,x.end_n,${EntryVisibility.hidden("x.id", "e.hidden")},${EntryVisibility.status("x.id")} FROM session x JOIN entity e ON e.id=x.id AND e.rev=x.rev WHERE x.day=? AND e.deleted=0 AND NOT EXISTS(SELECT 1 FROM collector_item i WHERE i.id=x.id AND i.status<>'synced') ORDER BY x.start_s",
            day.toString()
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val id = cursor.getBlob(0)
                val rev = cursor.getLong(1)
                val android = cursor.getString(2) == "android"
                // The app threshold applies only to Android sessions; other platforms are read
                // with 0.
                val summary = SessionDisplay(s).read(id, rev, if (android) threshold else 0)
                val shown = SessionDisplay(s).shownNanos(id, rev, cursor.getLong(5), cursor.getInt(6))
                // Looks up the device for each session, so its name can be taken from the `names`
                // array in the context.
                val device = s.query("SELECT device FROM session WHERE id=? AND rev=?", id, rev).use { deviceCursor ->
                    deviceCursor.moveToFirst()
                    deviceCursor.getBlob(0).uuid()
                }
                // The first context entry whose device matches supplies the title. Without a
                // match, the platform's default title is used and `titleDefault` is set.
                val name = context.optJSONArray("names")?.objects()
                    ?.firstOrNull { it.getString("device") == device }
                    ?.getString("name")
                // The subtitle splits the shown nanoseconds into milliseconds and a remainder. For
                // example, 125,000,000,000 ns gives 125,000 ms, which displays as "2 мин".
                val card = DayEntry(
                    id, "session", name ?: if (android) "Телефон" else "Компьютер",
                    "${time(cursor.getLong(3), zone)}–${time(cursor.getLong(4), zone)} · ${duration(shown / 1_000_000, (shown % 1_000_000).toInt())}",
                    null, summary.first, annotations(id),
                    status = if (id.uuid() in pendingTargets) "correction" else "synced",
                    baseRev = 0L,
                    userHidden = cursor.getInt(12) != 0,
                    visibleApps = summary.second,
                    styleKey = if (android) "kind:APP_USAGE" else "kind:COMPUTER_ACTIVITY",
                    timing = EntryTiming(instant(cursor, 8), instant(cursor, 10), zone),
                    layout = if (android) TimelineKind.PHONE else TimelineKind.COMPUTER,
                    amount = EntryAmount(shown),
                    appTotals = SessionDisplay(s).totals(id, rev, if (android) threshold else 0),
                    titleDefault = name == null,
                    commentItems = comments(id),
                    visibilityStatus = if (cursor.isNull(13)) null else cursor.getString(13)
                )
                session(hiddenSessions, stored, card)
            }
        }
        // Unsent phone sessions. Their status comes from the collector item unless a correction is
        // pending. The extra subtitle part depends on `closed`: 0 marks a provisional day,
        // otherwise the day itself is shown.
        s.query(
            "SELECT x.id,x.rev,x.start_s,x.end_s,x.active_ms,x.remainder_nanos,i.status,x.closed,x.start_s,x.start_n,x.end_s,x.end_n,${EntryVisibility.hidden("x.id", "e.hidden")},${EntryVisibility.status("x.id")} FROM collector_session x JOIN collector_item i ON i.id=x.id AND i.generation=x.rev LEFT JOIN entity e ON e.id=x.id WHERE x.day=? AND i.status<>'synced' AND i.deleted=0 ORDER BY x.start_s",
            day.toString()
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val id = cursor.getBlob(0)
                // These sessions always use the app threshold, and the trailing `true` is passed
                // to every `SessionDisplay` call for them.
                val summary = SessionDisplay(s).read(id, cursor.getLong(1), threshold, true)
                val shown = SessionDisplay(s).shownNanos(id, cursor.getLong(1), cursor.getLong(4), cursor.getInt(5), true)
                val card = DayEntry(
                    id, "session", "Телефон",
                    "${time(cursor.getLong(2), zone)}–${time(cursor.getLong(3), zone)} · ${duration(shown / 1_000_000, (shown % 1_000_000).toInt())} · ${if (cursor.getInt(7) == 0) "предварительный день" else "день учёта: $day"}",
                    null, summary.first, annotations(id),
                    status = (if (id.uuid() in pendingTargets) "correction" else cursor.getString(6))!!,
                    baseRev = 0L,
                    userHidden = cursor.getInt(12) != 0,
                    visibleApps = summary.second,
                    styleKey = "kind:APP_USAGE",
                    timing = EntryTiming(instant(cursor, 8), instant(cursor, 10), zone),
                    layout = TimelineKind.PHONE,
                    amount = EntryAmount(shown),
                    appTotals = SessionDisplay(s).totals(id, cursor.getLong(1), threshold, true),
                    titleDefault = true,
                    commentItems = comments(id),
                    visibilityStatus = if (cursor.isNull(13)) null else cursor.getString(13)
                )
                session(hiddenSessions, stored, card)
            }
        }
        measuredStage("sessions")
        // Notes at their current revision. Notes that have an overlay row are skipped, because the
        // overlay query below shows their local edit instead.
        s.query(
            "SELECT n.id,n.rev,n.at_s,n.title,n.text,n.original,n.at_n,${EntryVisibility.hidden("n.id", "e.hidden")},${EntryVisibility.status("n.id")},n.end_s,n.end_n FROM note n JOIN entity e ON e.id=n.id AND e.rev=n.rev WHERE n.day=? AND e.deleted=0 AND NOT EXISTS(SELECT 1 FROM overlay o WHERE o.id=n.id) ORDER BY n.at_s",
            day.toString()
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val id = cursor.getBlob(0)
                val rev = cursor.getLong(1)
                // Only attachments whose file has been verified are listed, in attachment order.
                val files = s.query(
                    "SELECT a.file FROM attachment a JOIN file_progress p ON p.id=a.file AND p.verified=1 WHERE a.id=? AND a.rev=? ORDER BY a.ordinal",
                    id, rev
                ).use { fileCursor ->
                    buildList<File> {
                        while (fileCursor.moveToNext()) add(File(directory, "${fileCursor.getBlob(0).uuid()}.bin"))
                    }
                }
                // Inline text wins. Otherwise the `original` column is an id of a file that
                // `originalText` reads from `directory`.
                val text = if (!cursor.isNull(4)) OriginalText(String(cursor.getBlob(4), Charsets.UTF_8)) else originalText(cursor.getBlob(5))
                val at = Instant.ofEpochSecond(cursor.getLong(2), cursor.getLong(6))
                val endAt = if (cursor.isNull(9)) null else Instant.ofEpochSecond(cursor.getLong(9), cursor.getLong(10))
                val userHidden = cursor.getInt(7) != 0
                val reason = if (cursor.isNull(8)) null else cursor.getString(8)
                // Visible notes are always "synced". Hidden ones keep "conflict" or "retired" as
                // their reason and otherwise become "hidden".
                val status = if (userHidden) {
                    if (reason in setOf("conflict", "retired")) reason!! else "hidden"
                } else {
                    "synced"
                }
                val card = DayEntry(
                    id, "note", if (cursor.isNull(3)) "Заметка" else String(cursor.getBlob(3), Charsets.UTF_8),
                    noteTime(at, endAt, zone), text.text,
                    comments = annotations(id),
                    photos = files,
                    status = status,
                    baseRev = rev,
                    userHidden = userHidden,
                    timing = EntryTiming(at, endAt, zone),
                    layout = TimelineKind.NOTE,
                    longText = text.long,
                    textPending = text.pending,
                    textFromFile = text.fromFile,
                    titleDefault = cursor.isNull(3),
                    commentItems = comments(id),
                    visibilityStatus = reason
                )
                if (userHidden) hiddenNotes += card else stored += card
            }
        }
        // Local note edits, including notes that may not exist on the entity side yet.
        s.query(
            "SELECT o.id,o.generation,o.at_s,o.title,o.text,o.status,o.base_rev,${EntryVisibility.hidden("o.id", "(SELECT hidden FROM entity WHERE id=o.id)")},${EntryVisibility.status("o.id")},o.end_set,o.end_s,o.end_n FROM overlay o WHERE o.day=? ORDER BY o.at_s",
            day.toString()
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val id = cursor.getBlob(0)
                var status = cursor.getString(5)
                val notes = annotations(id).toMutableList()
                // A conflicting overlay also lists the server's text of the note.
                if (status == "conflict") {
                    s.query("SELECT n.text FROM note n JOIN entity e ON e.id=n.id AND e.rev=n.rev WHERE n.id=?", id).use { noteCursor ->
                        if (noteCursor.moveToFirst() && !noteCursor.isNull(0)) {
                            notes.add("Серверная версия:\n" + String(noteCursor.getBlob(0), Charsets.UTF_8))
                        }
                    }
                }
                // Attachments are taken from the note's current entity revision, not from the
                // overlay generation.
                val files = s.query(
                    "SELECT a.file FROM attachment a JOIN entity e ON e.id=a.id AND e.rev=a.rev JOIN file_progress p ON p.id=a.file AND p.verified=1 WHERE a.id=? ORDER BY a.ordinal",
                    id
                ).use { fileCursor ->
                    buildList<File> {
                        while (fileCursor.moveToNext()) add(File(directory, "${fileCursor.getBlob(0).uuid()}.bin"))
                    }
                }
                // A rev of 0 means no entity row exists for this id.
                val rev = s.query("SELECT rev FROM entity WHERE id=?", id).use { revCursor ->
                    if (revCursor.moveToFirst()) revCursor.getLong(0) else 0L
                }
                // A stored anchor replaces the overlay's second and also supplies the nanoseconds
                // and zone. Without an anchor, nanoseconds are 0 and the day zone is used.
                val anchor = NoteAnchors(s).existing(id)
                val atSecond = if (anchor == null) cursor.getLong(2) else anchor.second
                val atNano = (anchor?.nano ?: 0).toLong()
                val at = Instant.ofEpochSecond(atSecond, atNano)
                // When end_set is 1, the overlay's own end wins, and a null end there gives no
                // end. Otherwise the end comes from the note at `base_rev`.
                val endAt = if (cursor.getInt(9) == 1) {
                    if (cursor.isNull(10)) null else Instant.ofEpochSecond(cursor.getLong(10), cursor.getLong(11))
                } else {
                    s.query("SELECT end_s,end_n FROM note WHERE id=? AND rev=?", id, cursor.getLong(6)).use { endCursor ->
                        if (endCursor.moveToFirst() && !endCursor.isNull(0)) {
                            Instant.ofEpochSecond(endCursor.getLong(0), endCursor.getLong(1))
                        } else {
                            null
                        }
                    }
                }
                // Without overlay text, the text comes from the note at `base_rev`. If that note
                // row is missing, a pending placeholder is shown.
                val text = if (!cursor.isNull(4)) {
                    OriginalText(String(cursor.getBlob(4), Charsets.UTF_8))
                } else {
                    s.query("SELECT text,original FROM note WHERE id=? AND rev=?", id, cursor.getLong(6)).use { textCursor ->
                        when {
                            !textCursor.moveToFirst() -> OriginalText("Оригинал ещё загружается", null, pending = true, fromFile = true)
                            !textCursor.isNull(0) -> OriginalText(String(textCursor.getBlob(0), Charsets.UTF_8))
                            else -> originalText(textCursor.getBlob(1))
                        }
                    }
                }
                val userHidden = cursor.getInt(7) != 0
                val title = if (cursor.isNull(3)) "Заметка" else String(cursor.getBlob(3), Charsets.UTF_8)
                val subtitle = noteTime(at, endAt, anchor?.zone ?: zone)
                val generation = cursor.getLong(1)
                // User hiding overrides the overlay status unless the status is "conflict" or
                // "retired".
                if (userHidden && !setOf("conflict", "retired").contains(status)) status = "hidden"
                val card = DayEntry(
                    id, "note", title, subtitle, text.text,
                    comments = notes,
                    photos = files,
                    generation = generation,
                    status = status!!,
                    baseRev = rev,
                    userHidden = userHidden,
                    timing = EntryTiming(at, endAt, anchor?.zone ?: zone),
                    layout = TimelineKind.NOTE,
                    longText = text.long,
                    textPending = text.pending,
                    textFromFile = text.fromFile,
                    titleDefault = cursor.isNull(3),
                    commentItems = comments(id),
                    visibilityStatus = if (cursor.isNull(8)) null else cursor.getString(8)
                )
                if (userHidden) hiddenNotes += card else stored += card
            }
        }
        measuredStage("notes")
        // `first` holds the visible core cards and `second` holds the hidden ones, which are added
        // to `hidden` below.
        val core = CoreDayReader(s, directory).read(day, start, end, context, { annotations(it) }, startNano, endNano)
        stored.addAll(core.first)
        val profile = MeasurementReader(
            PersonalStore(s, json("WEIGHT" to json("code" to 16), "HYDRATION" to json("code" to 9)))
        ).page(
            day, day, zone, context,
            startAt = Instant.ofEpochSecond(start, startNano.toLong()),
            endAt = Instant.ofEpochSecond(end, endNano.toLong())
        )
        val hiddenMeasurements = mutableListOf<DayEntry>()
        // Status precedence is hidden, then deleted, then the measurement's own status. Only
        // entries that are neither hidden nor deleted stay visible.
        profile.entries.forEach { measurement ->
            val effectiveAt = measurement.effectiveAt
            val card = DayEntry(
                measurement.id.uuid(), "measurement", measurement.titlePreview ?: measurementLabel(measurement),
                "${effectiveAt.atZone(ZoneId.of(zone)).toLocalTime()} · ${measurement.measurementNumber() ?: "—"} ${measurement.measurementUnit()}",
                measurement.textPreview,
                comments = annotations(measurement.id.uuid()),
                generation = measurement.generation,
                status = if (measurement.hidden) "hidden" else if (measurement.deleted) "deleted" else measurement.status,
                baseRev = measurement.rev,
                userHidden = measurement.hidden,
                styleKey = "kind:${measurement.kind}",
                timing = EntryTiming(effectiveAt, null, zone),
                layout = TimelineKind.MEASUREMENT,
                amount = EntryAmount(number = measurement.measurementNumber(), unit = measurement.kind),
                titleDefault = measurement.titlePreview == null,
                commentItems = comments(measurement.id.uuid())
            )
            if (!measurement.hidden && !measurement.deleted) stored += card else hiddenMeasurements += card
        }
        // When the page has a continuation, one placeholder card leads to the full measurement
        // period instead of listing everything.
        if (profile.next != null) {
            stored += DayEntry(PersonalStore.PROFILE_ID.uuid(), "measurement-more", "Другие измерения", "Откройте подробности периода", null)
        }
        // Metrics with codes 9 and 16 are excluded here, the same codes passed to `PersonalStore`
        // above. The other metrics qualify when they overlap the window, with start_s <= end and
        // an end (or the start when there is no end) >= start, compared in seconds only.
        s.query(
            "SELECT DISTINCT m.id FROM (SELECT parent AS target FROM comment UNION SELECT target FROM entry_override) a CROSS JOIN metric m ON m.id=a.target CROSS JOIN entity e ON e.id=m.id AND e.rev=m.rev WHERE m.code NOT IN (9,16) AND m.start_s<=? AND coalesce(m.end_s,m.start_s)>=? AND e.deleted=0 AND e.hidden=0 ORDER BY m.id",
            end, start
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val target = cursor.getBlob(0)
                val anchors = annotations(target)
                val entryComments = comments(target)
                // A target with neither annotations nor comments adds no card.
                if (anchors.isEmpty() && entryComments.isEmpty()) continue
                stored += DayEntry(target, "author", "Комментарии и правки измерения", "Авторские данные", null, comments = anchors, commentItems = entryComments)
            }
        }
        // Fully derived only when some `sync` row has complete = 1. An empty table gives 0.
        val fullyDerived = s.scalar("SELECT coalesce(max(complete),0) FROM sync") == 1L
        // Ready only if every file object of a current entity revision is verified and the data is
        // fully derived.
        val readiness = s.scalar("SELECT count(*) FROM file_object f CROSS JOIN entity e ON e.id=f.id AND e.rev=f.rev LEFT JOIN file_progress p ON p.id=f.id WHERE coalesce(p.verified,0)=0") == 0L && fullyDerived
        measuredStage("authorsAndReadiness")
        val sourceMode = context.optString("sourceMode", "unknown")
        val elapsed = (System.nanoTime() - started) / 1_000_000
        // Hidden cards are ordered as core events, measurements, sessions, then notes.
        val hidden = core.second + hiddenMeasurements + hiddenSessions + hiddenNotes
        return DayView(
            day, zone, start, end, pulse, stored, fullyDerived, readiness, sourceMode, elapsed, hidden,
            startNano, endNano, !includePulse, appThresholdSeconds = threshold
        )
    }

    /**
     * Files up to 65,536 bytes are read whole with `readText`, which uses UTF-8 by default. Longer
     * files get a preview plus a `LongText`; for example, a 70,000-byte file yields a preview and
     * `LongText(file, 70000)`.
     */
    private fun originalText(id: ByteArray): OriginalText {
        val verified = s.scalar("SELECT count(*) FROM file_progress WHERE id=? AND verified=1", id) == 1L
        val file = File(directory, "${id.uuid()}.bin")
        // The text stays pending until the file is marked verified and also exists on disk.
        if (!verified || !file.exists()) return OriginalText("Оригинал ещё загружается", null, pending = true, fromFile = true)
        if (file.length() <= 65_536L) return OriginalText(file.readText(), null, pending = false, fromFile = true)
        return OriginalText(Utf8Parts.preview(file), LongText(file, file.length()), pending = false, fromFile = true)
    }

    /**
     * For a note or session, the whole day is rebuilt without pulse, and visible and hidden cards
     * are searched by content. `first` throws `NoSuchElementException` if no card carries the id.
     * Other ids go to `CoreDayReader.target`.
     */
    fun stored(id: ByteArray): DayEntry = s.readSnapshot {
        // A note or a usage session is no core event: it is read with its day, a note's unsent edit first.
        val ownDay = s.query(
            "SELECT day FROM overlay WHERE id=? UNION ALL SELECT n.day FROM note n JOIN entity e ON e.id=n.id AND e.rev=n.rev WHERE n.id=? AND e.deleted=0 " +
                "UNION ALL SELECT x.day FROM session x JOIN entity e ON e.id=x.id AND e.rev=x.rev WHERE x.id=? AND e.deleted=0 " +
                "UNION ALL SELECT x.day FROM collector_session x JOIN collector_item i ON i.id=x.id AND i.generation=x.rev WHERE x.id=? AND i.deleted=0", id, id, id, id
        ).use { if (it.moveToFirst()) LocalDate.parse(it.getString(0)) else null }
        ownDay?.let { day -> daySnapshot(day, false).let { it.entries + it.archived }.first { it.id.contentEquals(id) } }
            ?: CoreDayReader(s, directory).target(id) { annotations(it) }
    }

    /**
     * Resolves each id in `card.originals` to a full core record, each with its annotations
     * attached.
     */
    fun originals(card: DayEntry): List<DayEntry> = s.readSnapshot {
        card.originals.map { CoreDayReader(s, directory).target(it.id) { value -> annotations(value) } }
    }

    internal fun comments(id: ByteArray): List<EntryComment> = EntryActions(s, directory).comments(id)

    /**
     * Turns the author overrides of a target into text lines, oldest change first. Only overrides
     * of current, non-deleted, non-hidden revisions are read.
     */
    internal fun annotations(id: ByteArray): List<String> = buildList {
        s.query(
            "SELECT o.title,o.historical_only,o.start_s,o.end_s,o.time_set,o.visibility_hidden FROM entry_override o JOIN entity e ON e.id=o.id AND e.rev=o.rev WHERE o.target=? AND e.deleted=0 AND e.hidden=0 ORDER BY o.changed_s,o.changed_n",
            id
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // The prefix depends on `historical_only`: a nonzero value marks the caption of an
                // earlier record, and zero marks an author title.
                if (!cursor.isNull(0)) add((if (cursor.getInt(1) != 0) "Подпись прежней записи: " else "Авторский заголовок: ") + String(cursor.getBlob(0), Charsets.UTF_8))
                // Written only when time_set is nonzero. Times are shown in epoch seconds as UTC
                // instants, and a null end is written as "момент".
                if (cursor.getInt(4) != 0) add("Авторская правка времени${if (cursor.getInt(1) != 0) " прежней записи" else ""}: ${Instant.ofEpochSecond(cursor.getLong(2))} — ${if (cursor.isNull(3)) "момент" else Instant.ofEpochSecond(cursor.getLong(3))}")
            }
        }
    }

    companion object {
        /**
         * Sources outside Health Connect are always enabled. In "selected" mode a source must
         * match an enabled entry. In "overrides" mode the last matching entry decides, defaulting
         * to enabled, so with entries [enabled, disabled] for the same source the result is false.
         * An entry without a device matches any device, and unknown modes disable the source.
         */
        fun sourceEnabled(context: JSONObject, origin: String, packageName: String?, device: String): Boolean {
            if (origin != "HEALTH_CONNECT") return true
            return when (context.optString("sourceMode", "unknown")) {
                "all" -> true
                "unknown" -> true
                "selected" -> context.getJSONArray("sources").objects().any { source -> source.getBoolean("enabled") && source.getString("origin") == origin && source.nullable("package") == packageName && (source.isNull("device") || source.getString("device") == device) }
                "overrides" -> context.getJSONArray("sources").objects().lastOrNull { it.getString("origin") == origin && it.nullable("package") == packageName && (it.isNull("device") || it.getString("device") == device) }?.getBoolean("enabled") ?: true
                else -> false
            }
        }
    }

    /**
     * `LocalTime.toString` may include seconds, so `take(5)` keeps HH:mm only, for example
     * "08:05:30" becomes "08:05".
     */
    private fun time(value: Long, zone: String): String = Instant.ofEpochSecond(value).atZone(ZoneId.of(zone)).toLocalTime().toString().take(5)

    /**
     * Shows only the start when there is no end, otherwise "start–end".
     */
    private fun noteTime(start: Instant, end: Instant?, zone: String): String =
        "${time(start.epochSecond, zone)}${if (end == null) "" else "–${time(end.epochSecond, zone)}"}"

    /**
     * Whole minutes are truncated, so 119,999 ms shows as "1 мин". Smaller positive values show
     * decimal seconds, so 1,500 ms shows as "1.5 с". Zero milliseconds fall back to the nanosecond
     * remainder.
     */
    private fun duration(milliseconds: Long, nanoRemainder: Int): String = when {
        milliseconds >= 60_000L -> "${milliseconds / 60_000} мин"
        milliseconds > 0L -> "${milliseconds / 1_000.0} с"
        else -> "$nanoRemainder нс"
    }
}
