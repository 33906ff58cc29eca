/*
 * Builds the day-timeline entries for a time window from core event rows, returning live entries
 * and deleted or hidden entries as two lists. readSnapshot gathers candidate ids with one SQL
 * query, reads each row through readRow, and reads merged groups once through their representative
 * row. It then resolves exercise distances in one batch and inserts distance and pace lines into
 * the entries already built. Manual entries from AuthorDayReader are appended last. The patches
 * map is filled by readRow and read only after all rows are done, so a patch is applied only if
 * readRow has already produced its entry.
 */
package app.ralrevel.preview

import android.database.Cursor
import org.json.JSONObject
import java.io.File
import java.math.BigDecimal
import java.math.BigInteger
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale

/**
 * Reads day entries from the store s; directory holds the photo files, named by uuid plus ".bin",
 * and is passed on to the author readers and EntryActions.
 */
class CoreDayReader(private val s: NativeStore, private val directory: File) {
    /**
     * Returns (current, deleted) for the window from start/startNano inclusive to end/endNano
     * exclusive, with the whole read run inside s.readSnapshot; the nanosecond parts default to 0.
     */
    fun read(day: LocalDate, start: Long, end: Long, context: JSONObject, annotations: (ByteArray) -> List<String>, startNano: Int = 0, endNano: Int = 0): Pair<List<DayEntry>, List<DayEntry>> =
        s.readSnapshot { readSnapshot(day, start, end, context, annotations, startNano, endNano) }

    /**
     * Builds the entry for one id no matter which day it falls on; single() throws if the row
     * yields no entry or more than one.
     */
    fun target(id: ByteArray, annotations: (ByteArray) -> List<String>): DayEntry = s.readSnapshot {
        val time = AuthorStore(s).loadKnown(id, null).time
        // The day is taken in the author's zone, so a start at 23:30 UTC with zone UTC+3 falls on
        // the next calendar day.
        val day = time.start.atZone(ZoneId.of(time.zone)).toLocalDate()
        val settings = SettingsStore(s).context()
        val group = HealthGroupReader(s).groupOf(id, settings)?.takeIf { it.grouped }
        // In target mode the zero window only feeds readRow's include test, which is not acted on,
        // and only the group's member keys reach the exercise distance input.
        val (current, deleted) = readSnapshot(day, 0, 0, settings, annotations, 0, 0, target = id, targetGroup = group)
        // An entry made by hand and not sent yet has no core row: it is read as the day reads it.
        val end = time.end ?: time.start
        (current + deleted).ifEmpty {
            // The window end is one nanosecond past the entry's end, so an entry with no end (or
            // end equal to start) still fits inside the half-open window.
            AuthorDayReader(s, directory).manual(day, time.start.epochSecond, time.start.nano, end.epochSecond, end.nano + 1).toList().flatten().filter { it.id.contentEquals(id) }
        }.single().copy(originalOf = group?.representative?.id)
    }

    /**
     * Shared by read and target: target null means window mode, with candidate selection, source
     * filters and merge groups; a non-null target reads only that id.
     */
    private fun readSnapshot(
        day: LocalDate, start: Long, end: Long, settings: JSONObject,
        annotations: (ByteArray) -> List<String>, startNs: Int, endNs: Int,
        target: ByteArray? = null, targetGroup: CoreGroup? = null,
    ): Pair<List<DayEntry>, List<DayEntry>> {
        val current = mutableListOf<DayEntry>()
        val deleted = mutableListOf<DayEntry>()
        val patches = HashMap<String, ExercisePatch>()
        // The candidate CTE must yield a column named id, because rowSql joins candidates k on
        // k.id.
        val sql = (if (target == null) candidateSql else "WITH candidates(id) AS (SELECT ?)") + rowSql
        // Merge groups of source records, keyed by member key
        val sourceGroups = HashMap<String, CoreGroup>()
        // Each member key of every group overlapping the window points to its group, so rows can
        // be matched by the uuid of their id.
        if (target == null) {
            HealthGroupReader(s).read(Instant.ofEpochSecond(start, startNs.toLong()), Instant.ofEpochSecond(end, endNs.toLong()), settings)
                .forEach { group -> group.members.forEach { sourceGroups[it.key] = group } }
        }
        // The argument order must match candidateSql's placeholders exactly: 16 window values, two
        // day strings, then 16 more.
        val arguments = if (target == null) candidateArguments(day, start, startNs, end, endNs) else arrayOf<Any>(target)
        s.query(sql, *arguments).use { cursor ->
            while (cursor.moveToNext()) {
                val group = sourceGroups[uuid(cursor.getBlob(0))]
                // Grouped records are read once below, through the group's representative
                if (group == null || !group.grouped) {
                    readRow(target, settings, end, endNs, start, startNs, targetGroup, patches, annotations, deleted, current, day, cursor, group)
                }
            }
        }
        // Groups are deduplicated by representative key because every member mapped to the same
        // group; if the representative has no core row, the group yields nothing.
        sourceGroups.values.filter { it.grouped }.distinctBy { it.representative.key }.forEach { group ->
            s.query("WITH candidates(id) AS (SELECT ?)$rowSql", group.representative.id).use { cursor ->
                if (cursor.moveToFirst()) readRow(target, settings, end, endNs, start, startNs, targetGroup, patches, annotations, deleted, current, day, cursor, group)
            }
        }
        if (patches.isNotEmpty()) {
            // Distances come back keyed by the uuid string that readRow used as the patch key.
            val distances = ExerciseDistance.resolveBatch(s, settings, patches.values.map { it.input })
            // Entries are replaced by index, so both lists keep their order; entries without a
            // patch or a resolved distance are left unchanged.
            for (entries in listOf(current, deleted)) for (index in entries.indices) {
                val entry = entries[index]
                if (entry.kind != "exercise") continue
                val id = uuid(entry.id)
                val patch = patches[id] ?: continue
                val distance = distances[id] ?: continue
                val core = entry.core!!
                val lines = core.lines.toMutableList()
                // Both inserts go to position 0, so the pace line, when present, ends up above the
                // distance line and both sit above the row's other lines.
                lines.add(0, "Расстояние по измерениям" to distance.sourceDetailValue())
                pace(patch.id, patch.rev, patch.startS, patch.startN, patch.endS, patch.endN, distance)?.let {
                    lines.add(0, it)
                }
                // Only meters is replaced in the amount; kcal from readRow is kept.
                entries[index] = entry.copy(core = core.copy(lines = lines), amount = entry.amount?.copy(meters = distance.meters))
            }
        }
        // Manual entries are added after core entries, and only in window mode; target uses its
        // own fallback instead.
        val manual = if (target == null) AuthorDayReader(s, directory).manual(day, start, startNs, end, endNs)
        else emptyList<DayEntry>() to emptyList()
        current.addAll(manual.first)
        deleted.addAll(manual.second)
        return current to deleted
    }

    /**
     * Turns one rowSql cursor row into a DayEntry and adds it to current or deleted, or drops it
     * when a window-mode filter fails. Column map: 0 id, 1 rev, 2 kind, 3 deleted, 4 hidden, 7–10
     * source start and end, 11 zone, 12 origin, 13 package, 14 device, 15 source record, 16
     * version, 17 revision, 18 legacy key, 19–20 modified. Exercise rows also record a patch in
     * patches.
     */
    private fun readRow(
        target: ByteArray?,
        settings: JSONObject,
        end: Long,
        endNs: Int,
        start: Long,
        startNs: Int,
        targetGroup: CoreGroup?,
        patches: MutableMap<String, ExercisePatch>,
        annotations: (ByteArray) -> List<String>,
        deleted: MutableList<DayEntry>,
        current: MutableList<DayEntry>,
        day: LocalDate,
        cursor: Cursor,
        sourceGroup: CoreGroup?
    ) {
        val id = cursor.getBlob(0); val rev = cursor.getLong(1); val kindText: String? = cursor.getString(2)
        cursor.getString(11)
        val origin = cursor.text(12) ?: ""
        val packageName = cursor.text(13); val device = cursor.text(14)
        // Health Connect rows are dropped when their package and device source is turned off in
        // settings; target mode skips this filter.
        if (target == null && origin == "HEALTH_CONNECT" &&
            !LocalDayReader.sourceEnabled(settings, origin, packageName, device.orEmpty())) return
        // With a calendar selection, only events whose calendar id is among calendarIds are kept;
        // assistant plans are never filtered, and a row with no calendar detail gives null, which
        // is never in the list.
        if (target == null && kindText == "calendar" && origin != "ASSISTANT" &&
            settings.optString("calendarSelection") == "SELECTED") {
            val calendarIds = settings.getJSONArray("calendarIds")
            val selected = (0 until calendarIds.length()).map { calendarIds.getString(it) }
            val actual = s.query("SELECT calendar_id FROM live_calendar_detail WHERE id=? AND rev=?", id, rev).use {
                if (it.moveToFirst()) String(it.getBlob(0), Charsets.UTF_8) else null
            }
            if (actual !in selected) return
        }
        val sourceStartSecond = cursor.getLong(7)
        val sourceStartNano = cursor.getInt(8)
        // A null end column means a moment: sourceEnd stays null and the end nanos default to 0.
        val sourceEndSecond = if (cursor.isNull(9)) null else cursor.getLong(9)
        val sourceEndNano = if (cursor.isNull(10)) 0 else cursor.getInt(10)
        val sourceStart = Instant.ofEpochSecond(sourceStartSecond, sourceStartNano.toLong())
        val sourceEnd = sourceEndSecond?.let { Instant.ofEpochSecond(it, sourceEndNano.toLong()) }
        cursor.text(5) ?: label(kindText!!)
        s.query(
            "SELECT o.start_s,o.start_n,o.end_s,o.end_n FROM entry_override o JOIN entity e ON e.id=o.id AND e.rev=o.rev WHERE o.target=? AND o.time_set=1 AND o.historical_only=0 AND e.deleted=0 AND e.hidden=0 ORDER BY o.changed_s DESC,o.changed_n DESC,o.id DESC LIMIT 1",
            id,
        ).use {
            if (it.moveToFirst()) {
                it.getLong(0)
                it.getInt(1)
                if (!it.isNull(2)) it.getLong(2)
                if (!it.isNull(3)) it.getInt(3)
            }
        }
        s.query(
            "SELECT o.title FROM entry_override o JOIN entity e ON e.id=o.id AND e.rev=o.rev WHERE o.target=? AND o.title IS NOT NULL AND o.historical_only=0 AND e.deleted=0 AND e.hidden=0 ORDER BY o.changed_s DESC,o.changed_n DESC,o.id DESC LIMIT 1",
            id,
        ).use {
            if (it.moveToFirst()) it.text(0)
        }
        val detail = ArrayList<Pair<String, String>>()
        val track = ArrayList<SleepSegment>()
        val photos = ArrayList<File>()
        val plannedRanges = ArrayList<CoreLongText>()
        // Ungrouped sleep and exercise rows in window mode use load(id); every other case uses
        // loadKnown with the group only if it is merged.
        val author = if (sourceGroup == null && target == null && kindText in setOf("sleep", "exercise"))
            AuthorStore(s).load(id)
        else AuthorStore(s).loadKnown(id, sourceGroup?.takeIf { it.grouped })
        val authorTime = author.time; val authorZone = authorTime.zone
        val authorStart = authorTime.start.epochSecond; val authorStartNano = authorTime.start.nano
        val rawEnd = authorTime.end
        val authorEnd = rawEnd?.epochSecond; val authorEndNano = rawEnd?.nano ?: 0
        val authorTitle = author.title ?: label(kindText!!)
        val hasAuthorTime = author.value.time != null
        // All-day dates apply only to calendar rows the author has not retimed, and only when both
        // columns are set.
        val authorAllDay = if (kindText == "calendar" && !hasAuthorTime) s.query(
            "SELECT all_day_start,all_day_end FROM live_calendar_detail WHERE id=? AND rev=?",
            id,
            rev,
        ).use {
            if (it.moveToFirst() && !it.isNull(0) && !it.isNull(1)) it.text(0)!! to it.text(1)!! else null
        } else null
        // All-day entries cover days from the start date up to the end date, end not included.
        // Timed entries must start before the window end; a range must also end after the window
        // start, while a moment must start at or after it. Example: window 100–200 s: a moment at
        // 100 is in, a moment at 200 is out, and a range 50–100 is out.
        val include = if (authorAllDay != null) !day.isBefore(LocalDate.parse(authorAllDay.first)) &&
            day.isBefore(LocalDate.parse(authorAllDay.second))
        else compareStamp(authorStart, authorStartNano, end, endNs) < 0 &&
            if (authorEnd != null && (authorEnd != authorStart || authorEndNano != authorStartNano)) compareStamp(authorEnd, authorEndNano, start, startNs) > 0
            else compareStamp(authorStart, authorStartNano, start, startNs) >= 0
        // In target mode the entry is built even when it lies outside the window.
        if (target == null && !include) return
        when (kindText) {
            "mindfulness" -> HealthDetailReader(s).mindfulness(id, rev, detail)
            "calendar" -> calendar(id, rev, detail)
            "meal" -> { meal(id, rev, detail, photos); HealthDetailReader(s).meal(id, rev, detail) }
            "sleep" -> sleep(id, rev, authorStart, authorStartNano, authorEnd ?: authorStart, if (authorEnd == null) authorStartNano else authorEndNano, authorZone, detail, track)
            "plannedExercise" -> HealthDetailReader(s).planned(id, rev, authorZone, detail, plannedRanges)
            "exercise" -> exercise(id, rev, authorZone, detail)
        }
        // Source lines come after the kind-specific lines, so the calendar name and place lines
        // that CoreFacts reads back are already in detail.
        if (kindText == "calendar") detail.add((if (origin == "ASSISTANT") "Описание плана" else "Описание календаря") to (author.source.text ?: "—"))
        detail.add("Название источника" to (author.source.title ?: "—"))
        detail.add("Время источника" to "${exact(cursor.getLong(7), cursor.getInt(8), cursor.getString(11))} — ${if (cursor.isNull(9)) "момент" else exact(cursor.getLong(9), cursor.getInt(10), cursor.getString(11))}")
        detail.add("Источник" to if (origin == "ASSISTANT") "Локальный план RalreVel, создан помощником по вашей просьбе (не Google Calendar)" else listOf(origin, packageName ?: "пакет неизвестен", device ?: "устройство неизвестно").joinToString(" · "))
        detail.add("ID источника" to (cursor.text(15) ?: "не задан"))
        detail.add("Исходный ID RalreVel" to String(cursor.getBlob(18), Charsets.UTF_8))
        detail.add("Версия источника" to cursor.getLong(16).toString())
        detail.add("Исходная редакция" to cursor.getLong(17).toString())
        // A missing source_pending row counts as "synced"; any other status selects the desired
        // metadata table instead of the applied one.
        val importStatus: String? = s.query("SELECT status FROM source_pending WHERE id=?", id).use {
            if (it.moveToFirst()) it.getString(0) else "synced"
        }
        val metadataTable = if (importStatus != "synced") "desired_health_metadata" else "health_metadata"
        s.query("SELECT client_id,recording_method,manufacturer,model,device_type FROM $metadataTable WHERE id=? AND rev=?",
            id, rev).use {
            if (it.moveToFirst()) {
                detail.add("Client record ID источника" to (it.text(0) ?: "—"))
                detail.add("Способ записи источника" to it.getLong(1).toString())
                detail.add("Устройство источника" to "${it.text(2)
                    ?: "—"} · ${it.text(3) ?: "—"} · ${if (it.isNull(4)) "—" else it.getLong(4)}")
            }
        }
        detail.add("Удалено источником" to if (cursor.getInt(3) != 0) "Да" else "Нет")
        detail.add("Скрыто автором" to if (cursor.getInt(4) != 0) "Да" else "Нет")
        if (!cursor.isNull(19)) detail.add("Изменено источником" to exact(cursor.getLong(19), cursor.getInt(20), authorZone))
        val mergeGroup = sourceGroup?.takeIf { it.grouped }
        // Hidden is taken from the merged group first, then from the author's value, then from the
        // entity's hidden column.
        val hidden = mergeGroup?.hidden ?: author.value.hidden
          ?: (cursor.getInt(4) != 0)
        val manualDeleted = cursor.getInt(3) != 0
        // Author conflict or retired status wins. After that, source deletion gives deleted and
        // hiding gives hidden. A synced author falls back to the import status, where conflict or
        // retired becomes source-review.
        val statusText = if (author.status in setOf("conflict", "retired")) author.status else when {
            manualDeleted -> "deleted"
            hidden -> "hidden"
            author.status == "synced" -> if (importStatus in setOf("conflict", "retired")) "source-review" else importStatus
            else -> author.status
        }
        val autoHint = ""
        // Times are shown in the author's zone; the end part is left out for moments.
        val autoDescription = if (authorAllDay != null) "Весь день · ${authorAllDay.first} — ${authorAllDay.second} (конец не включён)" else "${exact(authorStart, authorStartNano, authorZone)}${authorEnd?.let { " — ${exact(it, authorEndNano, authorZone)}" }.orEmpty()}"
        val plannedHint = if (kindText == "plannedExercise" && !hasAuthorTime &&
                HealthDetailReader(s).plannedHead(id, rev) == 0L) " · время не задано источником" else ""
        val timeDescription = autoDescription + plannedHint
        // The imported photos are captured before an author meal replaces the list, and CoreDetail
        // keeps them only when an author meal exists.
        val imported = photos.toList()
        author.value.meal?.let { meal ->
            photos.clear()
            // Author photo ids that AuthorFiles cannot resolve to a file are dropped.
            photos += meal.photos.orEmpty().mapNotNull { AuthorFiles(s, directory).available(it) }
            detail.addAll(0, AuthorDayReader.mealLines(meal))
        }
        author.value.exercise?.let { exercise ->
            detail.add(0, "Авторское расстояние / калории" to "${exercise.meters ?: "—"} м · ${exercise.calories
                ?: "—"} ккал")
        }
        // The row key depends on the kind: exercises with type 56 get activity:running, calendars
        // get their calendar id, and other kinds get kind: plus the upper-cased kind.
        val rowExercisePatch = when (kindText) {
            "exercise" -> s.query("SELECT exercise_type FROM live_exercise_event WHERE id=? AND rev=?", id, rev).use {
                if (it.moveToFirst() && !it.isNull(0) && it.getInt(0) == 56) "activity:running" else "kind:EXERCISE"
            }
            "plannedExercise" -> "kind:PLANNED_EXERCISE"
            "calendar" -> s.query("SELECT calendar_id FROM live_calendar_detail WHERE id=? AND rev=?", id, rev).use {
                if (it.moveToFirst()) "calendar:${String(it.getBlob(0), Charsets.UTF_8)}" else "kind:CALENDAR_PLAN"
            }
            else -> "kind:${kindText!!.uppercase(Locale.ROOT)}"
        }
        val authorValue = author.value
        val authorSource = author.source
        val authorExercise = authorValue.exercise
        val authorMeal = authorValue.meal
        val baseMeters = if (kindText == "exercise") readBits(id, rev, "SELECT meters FROM live_exercise_manual WHERE id=? AND rev=?") else null
        // An author exercise value wins even when its meters are null; otherwise the stored manual
        // meters are used.
        val patchedMeters = if (kindText != "exercise") null else if (authorExercise != null) authorExercise.meters else baseMeters
        if (kindText == "exercise") {
            val key = uuid(id)
            // The distance input covers every member of the merged group (or of the target's
            // group) so their sources can be counted together; a lone row uses only its own key.
            val sourceKeys = (mergeGroup ?: targetGroup)?.members?.map { it.key }?.toSet() ?: setOf(key)
            // The patch is keyed by the same uuid that readSnapshot computes from entry.id to
            // apply the resolved distance.
            patches[key] = ExercisePatch(
                id, rev, authorStart, authorStartNano, authorEnd, authorEndNano,
                ExerciseDistanceInput(id, key, sourceKeys, origin == "HEALTH_CONNECT",
                    packageName, sourceStart, sourceEnd, authorExercise != null, authorExercise?.meters, baseMeters),
            )
        }
        // Meal calories come from the author meal when present, otherwise from the stored
        // nutrition; exercise calories follow the same rule; other kinds have none.
        val calories = when {
            kindText == "meal" -> if (authorMeal != null) authorMeal.calories else readBits(id, rev, "SELECT calories FROM live_meal_nutrition WHERE id=? AND rev=?")
            kindText != "exercise" -> null
            authorExercise != null -> authorExercise.calories
            else -> readBits(id, rev, "SELECT calories FROM live_exercise_manual WHERE id=? AND rev=?")
        }
        val time = EntryTiming(
            Instant.ofEpochSecond(authorStart, authorStartNano.toLong()),
            authorEnd?.let { Instant.ofEpochSecond(it, authorEndNano.toLong()) },
            authorZone,
            authorAllDay?.let { LocalDate.parse(it.first) to LocalDate.parse(it.second) },
            hasAuthorTime,
        )
        // Calendar, planned exercise and any other kind map to PLAN.
        val kind = when (kindText) {
            "mindfulness" -> TimelineKind.MINDFULNESS
            "meal" -> TimelineKind.MEAL
            "sleep" -> TimelineKind.SLEEP
            "exercise" -> TimelineKind.EXERCISE
            else -> TimelineKind.PLAN
        }
        // For a merged group, comments from all members are combined and sorted by time, with the
        // uuid breaking ties.
        val comments = mergeGroup?.members?.flatMap { EntryActions(s, directory).comments(it.id) }
            ?.sortedWith(compareBy({ it.at }, { uuid(it.id) }))
            ?: EntryActions(s, directory).comments(id)
        // Each group member becomes an original, flagged when it is the representative; unmerged
        // rows have none.
        val originals = mergeGroup?.let { group ->
            group.members.map {
                GroupOriginal(it.id, it.pkg, it.start, it.end, it.deleted, it.accepted,
                    it.key == group.representative.key, it.status)
            }
        }.orEmpty()
        // Lap meters are stored as raw double bits and a null column stays null.
        val laps = if (kindText != "exercise") emptyList<LapFact>() else s.query(
            "SELECT start_s,start_n,end_s,end_n,meters FROM live_exercise_lap WHERE id=? AND rev=? ORDER BY position", id, rev,
        ).use { lap ->
            buildList<LapFact> {
                while (lap.moveToNext()) add(
                    LapFact(
                        Instant.ofEpochSecond(lap.getLong(0), lap.getInt(1).toLong()),
                        Instant.ofEpochSecond(lap.getLong(2), lap.getInt(3).toLong()),
                        if (lap.isNull(4)) null else java.lang.Double.longBitsToDouble(lap.getLong(4)),
                    )
                )
            }
        }
        val amount = EntryAmount(meters = patchedMeters, kcal = calories)
        // Calendar name and place are read back from the detail lines, and a dash placeholder
        // becomes null.
        val facts = CoreFacts(
            origin, packageName, authorSource.exerciseType,
            if (kindText == "meal") authorValue.meal ?: authorSource.meal else null,
            laps,
            if (kindText == "calendar") detail.firstOrNull { it.first == "Календарь" }?.second.takeIf { it != "—" } else null,
            if (kindText == "calendar") detail.firstOrNull { it.first == "Место" }?.second.takeIf { it != "—" } else null,
            kindText == "calendar" && origin == "ASSISTANT", authorSource.title,
            mergeGroup?.members?.size ?: 1, device,
        )
        // A missing author end is replaced by the start in seconds and nanos, giving a zero-length
        // span.
        val details = CoreDetail(
            detail, track, authorStart, authorEnd ?: authorStart, authorStartNano,
            if (authorEnd == null) authorStartNano else authorEndNano,
            imported.takeIf { authorValue.meal != null }.orEmpty(), plannedRanges, facts,
        )
        // The subtitle names the kind (an assistant plan for assistant calendar rows) and the
        // time, with a marker when the author set the time.
        val result = DayEntry(
            id, kindText!!, authorTitle,
            "${if (kindText == "calendar" && origin == "ASSISTANT") "План помощника" else label(kindText)} · $timeDescription${if (hasAuthorTime) " · авторское время" else autoHint}",
            author.text, emptyList(), mergeGroup?.members?.flatMap { annotations(it.id) } ?: annotations(id),
            photos, author.generation, statusText!!, author.baseRev, details,
            hidden, null, rowExercisePatch, time, kind, amount, emptyList(), null, false,
            false, author.title == null,
            comments,
            null, originals,
        )
        // Entries hidden or deleted by their source go to the deleted list, so the callers still
        // see them.
        if (!hidden && cursor.getInt(3) == 0) current.add(result) else deleted.add(result)
    }

    /**
     * Keeps what the distance pass needs after all rows are read: the row identity, the author
     * window for pace, and the batch input.
     */
    private data class ExercisePatch(
        val id: ByteArray,
        val rev: Long,
        val startS: Long,
        val startN: Int,
        val endS: Long?,
        val endN: Int,
        val input: ExerciseDistanceInput,
    )

    /**
     * Builds a pace line only for rows of exercise type 56 that have an end. It uses the resolved
     * distance, and when the origin is NONE it falls back to the length of the source route. An
     * origin that gives no finite positive distance returns null without trying the route.
     */
    private fun pace(
        id: ByteArray, rev: Long, startS: Long, startN: Int, endS: Long?, endN: Int,
        distance: ExerciseDistanceResult,
    ): Pair<String, String>? {
        endS ?: return null
        if (!s.query(
                "SELECT exercise_type FROM live_exercise_event WHERE id=? AND rev=?", id, rev,
        ).use { it.moveToFirst() && !it.isNull(0) && it.getInt(0) == 56 }) return null
        /**
         * Elapsed seconds include the nanos: start 100.5 s and end 160.25 s give 60 + (250000000 −
         * 500000000)/1e9 = 59.75.
         */
        val elapsed = (endS - startS).toDouble() + (endN - startN) / 1_000_000_000.0
        val meters = when (distance.origin) {
            ExerciseDistanceOrigin.AUTHOR_OVERRIDE -> distance.meters?.takeIf { it.isFinite() && it > 0.0 }
                ?.let { it to "по авторскому расстоянию" } ?: return null
            ExerciseDistanceOrigin.WORKOUT_RECORD -> distance.meters?.takeIf { it.isFinite() && it > 0.0 }
                ?.let { it to "по записи тренировки" } ?: return null
            ExerciseDistanceOrigin.MEASUREMENT_SUM -> distance.meters?.takeIf { it.isFinite() && it > 0.0 }
                ?.let { it to "по измерениям источника" } ?: return null
            ExerciseDistanceOrigin.NONE -> null
        } ?: SourceStore(s).current(id)?.first?.optJSONObject("details")?.optJSONObject("route")
            ?.takeIf { it.optString("state") == "data" }?.optJSONArray("points")
            ?.objects()
            ?.mapNotNull { point ->
                val latitude = paceNumber(point, "latitude")
                val longitude = paceNumber(point, "longitude")
                // Points with a missing or non-finite coordinate are dropped, and the remaining
                // neighbours are joined in order.
                if (latitude == null || longitude == null || !latitude.isFinite() || !longitude.isFinite()) null
                else latitude to longitude
            }?.zipWithNext(::greatCircle)?.sum()?.takeIf { it > 0.0 }
            ?.let { it to "по маршруту источника" }
        val (distanceMeters, origin) = meters ?: return null
        if (elapsed <= 0) return null
        /**
         * Example: 1500 s over 5000 m gives round(1500 / 5.0) = 300 s/km, shown as 5:00 /км.
         * Results of 0 or of a day or more per km are dropped.
         */
        val secondsPerKm = Math.round(elapsed / (distanceMeters / 1000.0))
        return if (secondsPerKm <= 0 || secondsPerKm >= 24 * 60 * 60) null else
            "Темп" to "%d:%02d /км · %s".format(Locale.ROOT, secondsPerKm / 60, secondsPerKm % 60, origin)
    }

    // Haversine distance in meters; the factor is the mean Earth diameter
    private fun greatCircle(first: Pair<Double, Double>, second: Pair<Double, Double>): Double {
        val latitudeDelta = Math.toRadians(second.first - first.first)
        val longitudeDelta = Math.toRadians(second.second - first.second)
        val a = Math.sin(latitudeDelta / 2) * Math.sin(latitudeDelta / 2) +
            Math.cos(Math.toRadians(first.first)) * Math.cos(Math.toRadians(second.first)) *
            Math.sin(longitudeDelta / 2) * Math.sin(longitudeDelta / 2)
        // coerceIn keeps a tiny rounding excess from taking sqrt or asin out of range. Example:
        // one degree of latitude gives about 0.0087266 rad × 1.27420176E7 ≈ 111195 m.
        return Math.asin(Math.sqrt(a.coerceIn(0.0, 1.0))) * 1.27420176E7
    }

    /**
     * Adds the stored sleep stages, clipped to the given window, to collector, then adds lines for
     * the window, coverage, each stage, and the stored stages when clipping changed them.
     */
    private fun sleep(id: ByteArray, rev: Long, start: Long, startNs: Int, end: Long, endNs: Int,
                      zone: String, lines: MutableList<Pair<String, String>>, collector: MutableList<SleepSegment>) {
        val originals = ArrayList<SleepSegment>()
        s.query("SELECT start_s,start_n,end_s,end_n,stage FROM live_sleep_stage WHERE id=? AND rev=? ORDER BY position", id, rev).use {
            while (it.moveToNext()) {
                originals.add(SleepSegment(it.getLong(0), it.getInt(1), it.getLong(2), it.getInt(3), it.getInt(4)))
            }
        }
        val window = Instant.ofEpochSecond(start, startNs.toLong()) to Instant.ofEpochSecond(end, endNs.toLong())
        originals.forEach { seg ->
            val segmentStart = Instant.ofEpochSecond(seg.start, seg.startNano.toLong())
            val segmentEnd = Instant.ofEpochSecond(seg.end, seg.endNano.toLong())
            val clippedStart = if (window.first > segmentStart) window.first else segmentStart
            val clippedEnd = if (window.second < segmentEnd) window.second else segmentEnd
            // Stages that fall fully outside the window, or clip to zero length, are dropped.
            if (clippedEnd > clippedStart) collector.add(SleepSegment(clippedStart.epochSecond, clippedStart.nano,
                clippedEnd.epochSecond, clippedEnd.nano, seg.stage))
        }
        // BigInteger keeps second × 1e9 + nano exact for any Long second.
        fun ns(second: Long, nano: Int) = BigInteger.valueOf(second).multiply(BigInteger.valueOf(1_000_000_000L)).add(BigInteger.valueOf(nano.toLong()))
        var cursor = ns(start, startNs); var covered = BigInteger.ZERO
        // Coverage counts overlaps once: the cursor only moves forward. Example: window 0–100 s
        // with stages 0–60 and 40–80 gives 60 + (80 − 60) = 80 s.
        collector.sortedWith(compareBy({ it.start }, { it.startNano })).forEach {
            val segmentStart = maxOf(ns(it.start, it.startNano), cursor, ns(start, startNs))
            val segmentEnd = minOf(ns(it.end, it.endNano), ns(end, endNs))
            if (segmentEnd > segmentStart) { covered = covered.add(segmentEnd.subtract(segmentStart)); cursor = segmentEnd }
        }
        // Nanoseconds are printed as plain seconds, e.g. 1500000000 becomes "1.5" and 0 becomes
        // "0".
        fun seconds(value: BigInteger) = BigDecimal(value, 9).stripTrailingZeros().toPlainString()
        lines.add("Окно отображения стадий" to "${exact(start, startNs, zone)} — ${exact(end, endNs, zone)}")
        val windowNs = ns(end, endNs).subtract(ns(start, startNs))
        lines.add("Покрытие стадиями" to "${seconds(covered)} с из ${seconds(windowNs)} с; пробелы — нет данных")
        if (collector.isEmpty()) lines.add("Стадии" to "Нет сохранённых стадий")
        collector.forEach { seg -> lines.add(stageName(seg.stage) to "${exact(seg.start, seg.startNano, zone)} — ${exact(seg.end, seg.endNano, zone)}") }
        // The stored stages are listed too when the clipped list differs from them under list
        // equality.
        if (collector != originals) originals.forEach { seg ->
            lines.add("Стадия источника · ${stageName(seg.stage)}" to
                "${exact(seg.start, seg.startNano, zone)} — ${exact(seg.end, seg.endNano, zone)}")
        }
    }

    /**
     * Adds exercise detail lines: segments, plan link and route points from the current source
     * JSON, then the stored type, the manual distance and calories, and the laps. It uses org.json
     * getters, which throw when a required key is absent.
     */
    private fun exercise(id: ByteArray, rev: Long, zone: String, lines: MutableList<Pair<String, String>>) {
        SourceStore(s).current(id)?.first?.getJSONObject("details")?.let { details ->
            details.optJSONArray("segments")?.objects()?.forEachIndexed { index, segment ->
                lines.add("Сегмент ${index + 1}" to "Тип ${segment.getInt("segmentType")} · повторения ${segment.getInt("repetitions")} · ${ClockLocal(zone, segment, "start")} — ${ClockLocal(zone, segment, "end")}")
            }
            if (details.has("plannedId")) {
                // A plannedId key with a null value means the workout is explicitly not linked to
                // a plan.
                val plannedId = details.nullable("plannedId")
                val value = if (plannedId == null) "не связана с планом"
                else HealthDetailReader(s).exercisePlan(plannedId, zone)?.let { "план $it" } ?: "план не найден в дневнике"
                lines.add("По плану" to value)
                lines.add("Исходный ID запланированной тренировки" to (plannedId ?: "—"))
            }
            val route = details.optJSONObject("route")
            if (route != null) {
                lines.add("Маршрут источника" to when (route.getString("state")) {
                    "consent" -> "Источник требует отдельного разрешения"
                    "data" -> "Доступен"
                    else -> "Нет данных"
                })
                // Coordinates, altitude and accuracy are hex double bits, decoded by
                // exerciseNumber.
                route.getJSONArray("points").objects().forEach { point ->
                    lines.add("Точка маршрута" to "${ClockLocal(zone, point, "at")} · ${exerciseNumber(point, "latitude")}, ${exerciseNumber(point, "longitude")} · высота ${exerciseNumber(point, "altitude")} м · точность ${exerciseNumber(point, "horizontal")} / ${exerciseNumber(point, "vertical")} м")
                }
            }
        }
        s.query("SELECT exercise_type FROM live_exercise_event WHERE id=? AND rev=?", id, rev).use {
            if (it.moveToFirst()) {
                lines.add("Тип тренировки источника" to if (it.isNull(0)) "не задан" else it.getInt(0).toString())
            }
        }
        s.query("SELECT meters,calories FROM live_exercise_manual WHERE id=? AND rev=?", id, rev).use {
            if (it.moveToFirst()) {
                lines.add("Сохранённое расстояние, м" to it.number(0))
                lines.add("Сохранённые калории" to it.number(1))
            }
        }
        s.query("SELECT start_s,start_n,end_s,end_n,meters FROM live_exercise_lap WHERE id=? AND rev=? ORDER BY position", id, rev).use { lap ->
            var i = 0
            while (lap.moveToNext()) {
                i++
                lines.add("Круг $i" to "${exact(lap.getLong(0), lap.getInt(1), zone)} — ${exact(lap.getLong(2), lap.getInt(3), zone)} · ${lap.number(4)} м")
            }
        }
    }

    /**
     * Reads a JSON stamp object with "s" as a string of epoch seconds and "n" as nanos, and
     * formats it in the given zone.
     */
    private fun ClockLocal(zone: String, obj: JSONObject, key: String): String {
        val stamp = obj.getJSONObject(key)
        return exact(stamp.getString("s").toLong(), stamp.getInt("n"), zone)
    }

    /**
     * Adds nutrition lines, the food items, ready photos and the saved estimates with their own
     * food items; photos that are not verified or not present on disk become a placeholder line.
     */
    private fun meal(id: ByteArray, rev: Long, lines: MutableList<Pair<String, String>>, photos: MutableList<File>) {
        s.query("SELECT calories,protein,fat,carbs,portion_grams FROM live_meal_nutrition WHERE id=? AND rev=?", id, rev).use { cursor ->
            if (cursor.moveToFirst()) {
                listOf("Калории", "Белки, г", "Жиры, г", "Углеводы, г", "Порция, г").forEachIndexed { i, label -> lines.add(label to cursor.number(i)) }
            }
        }
        foods("meal_food", id, rev, null, lines)
        s.query("SELECT a.file,p.verified FROM meal_photo a LEFT JOIN file_progress p ON p.id=a.file WHERE a.id=? AND a.rev=? ORDER BY a.position", id, rev).use { cursor ->
            while (cursor.moveToNext()) {
                val file = File(directory, uuid(cursor.getBlob(0)) + ".bin")
                if (cursor.getInt(1) == 1 && file.exists()) photos.add(file)
                else lines.add("Фото" to "Оригинал ещё загружается")
            }
        }
        // Additional estimates have several rows ordered by position, and each position selects
        // its own food items; the main analysis has no position.
        listOf("meal_analysis", "meal_additional").forEach { table ->
            val additional = table == "meal_additional"
            s.query(
                "SELECT ${if (additional) "position," else ""}title,model,prompt_version,estimated_at,request_id FROM $table WHERE id=? AND rev=?${if (additional) " ORDER BY position" else ""}",
                id,
                rev,
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    // Additional estimates carry a leading position column
                    val optional = if (additional) 1 else 0
                    val analysisPosition = if (optional == 1) cursor.getInt(0) else null
                    lines.add("Сохранённая оценка" to (cursor.text(optional) ?: "—"))
                    lines.add("Модель / версия оценки" to "${cursor.text(optional + 1) ?: "—"} · ${cursor.text(optional + 2) ?: "—"}")
                    val estimatedAt = cursor.text(optional + 3)
                    lines.add("Дата оценки" to (estimatedAt ?: "—"))
                    lines.add("ID оценки" to (cursor.text(optional + 4) ?: "—"))
                    val analysisTable = if (optional == 1) "meal_additional_food" else "meal_analysis_food"
                    foods(analysisTable, id, rev, analysisPosition, lines)
                }
            }
        }
    }

    /**
     * Lists food items from the given table; with a position, only that estimate's items are read
     * in item order, otherwise all rows are read in position order.
     */
    private fun foods(table: String, id: ByteArray, rev: Long, position: Int?, lines: MutableList<Pair<String, String>>) {
        val extra = position?.let { " AND position=? ORDER BY item_position" } ?: " ORDER BY position"
        // The position argument is passed only when the SQL has its placeholder.
        s.query("SELECT name,grams,grams_min,grams_max,calories,protein,fat,carbs FROM $table WHERE id=? AND rev=?$extra", id, rev, *listOfNotNull(position).toTypedArray()).use {
            while (it.moveToNext()) {
                lines.add((it.text(0) ?: "Продукт") to "${it.number(1)} г (${it.number(2)}–${it.number(3)}) · ${it.number(4)} ккал · Б ${it.number(5)} / Ж ${it.number(6)} / У ${it.number(7)}")
            }
        }
    }

    private fun calendar(id: ByteArray, rev: Long, lines: MutableList<Pair<String, String>>) {
        // The two NULL columns keep all-day start, all-day end and color at indices 3 to 5.
        s.query("SELECT calendar_id,NULL,NULL,all_day_start,all_day_end,color FROM live_calendar_detail WHERE id=? AND rev=?", id, rev).use {
            if (it.moveToFirst()) {
                lines.add("Календарь" to (SourceText.read(s, SourceText.table(s, id, "calendar_detail"), "name", id, rev)
                    ?: "—"))
                lines.add("Место" to (SourceText.read(s, SourceText.table(s, id, "calendar_detail"), "location", id, rev)
                    ?: "—"))
                lines.add("ID календаря" to (it.text(0) ?: "—"))
                if (!it.isNull(3)) lines.add("Гражданские даты" to "${it.text(3)} — ${it.text(4)}")
                if (!it.isNull(5)) lines.add("Цвет источника" to it.getLong(5).toString())
            }
        }
        lines.add("План" to "Запись календаря — запланированное событие")
    }

    /**
     * Returns the first column decoded from raw double bits, or null when the row or the value is
     * missing.
     */
    private fun readBits(id: ByteArray, rev: Long, sql: String): Double? = s.query(sql, id, rev).use {
        if (it.moveToFirst() && !it.isNull(0)) java.lang.Double.longBitsToDouble(it.getLong(0)) else null
    }

    companion object {
        /**
         * Display name for a kind; any unknown kind, calendar included, is shown as a plan.
         */
        fun label(kind: String) = when (kind) { "sleep" -> "Сон"; "exercise" -> "Тренировка"
            "plannedExercise" -> "План тренировки"; "mindfulness" -> "Осознанность"; "meal" -> "Еда"
            else -> "План" }

        /**
         * The column order is the contract readRow reads by index. Pending non-synced source rows
         * override the entity's kind and deleted flag, and rows come ordered by source start, then
         * id.
         */
        private val rowSql = """
            SELECT x.id,x.rev,coalesce(sp.kind,e.kind),coalesce(sp.deleted,e.deleted,0),coalesce(e.hidden,0),NULL,NULL,x.start_s,x.start_n,x.end_s,x.end_n,x.zone,
            x.origin,x.source_package,x.source_device,x.source_record,x.source_version,x.source_revision,x.legacy_key,x.modified_s,x.modified_n
            FROM candidates k CROSS JOIN live_core_event x ON x.id=k.id LEFT JOIN entity e ON e.id=x.id LEFT JOIN source_pending sp ON sp.id=x.id AND sp.status<>'synced' ORDER BY x.start_s,x.start_n,x.id"""
        /**
         * Limits overrides to live time overrides whose own entity row is neither deleted nor
         * hidden.
         */
        private val currentOverride =
            "JOIN entity oe ON oe.id=o.id AND oe.rev=o.rev\n" +
                "            WHERE o.time_set=1 AND o.historical_only=0 AND oe.deleted=0 AND oe.hidden=0"
        /**
         * Keeps an override only if no newer live time override exists for the same target. A null
         * change time sorts as the smallest Long, and the id breaks ties.
         */
        private const val newestOverride =
            "AND NOT EXISTS(SELECT 1 FROM entry_override n INDEXED BY index_entry_override_target " +
                "JOIN entity ne ON ne.id=n.id AND ne.rev=n.rev\n" +
                "            WHERE n.target=o.target AND n.time_set=1 AND n.historical_only=0 AND ne.deleted=0 AND ne.hidden=0\n" +
                "            AND (coalesce(n.changed_s,-9223372036854775808),coalesce(n.changed_n,0),n.id)>" +
                "(coalesce(o.changed_s,-9223372036854775808),coalesce(o.changed_n,0),o.id))"
        /**
         * Collects ids whose source time, newest time override, all-day dates, saved author time
         * or pending author time touches the window. Ranges need end at or after the window start;
         * moments need a start inside the window. readRow then re-checks only the author time,
         * using a strict end test.
         */
        val candidateSql = """WITH candidates AS (
            SELECT x.id FROM live_core_event x WHERE (x.end_s,x.end_n)>=(?,?) AND (x.start_s,x.start_n)<(?,?)
            UNION SELECT x.id FROM live_core_event x WHERE x.end_s IS NULL AND (x.start_s,x.start_n)>=(?,?) AND (x.start_s,x.start_n)<(?,?)
            UNION SELECT o.target FROM entry_override o $currentOverride AND (o.end_s,o.end_n)>=(?,?) AND (o.start_s,o.start_n)<(?,?) $newestOverride
            UNION SELECT o.target FROM entry_override o $currentOverride AND o.end_s IS NULL AND (o.start_s,o.start_n)>=(?,?) AND (o.start_s,o.start_n)<(?,?) $newestOverride
            UNION SELECT d.id FROM live_calendar_detail d
              WHERE d.all_day_end>? AND d.all_day_start<=?
            UNION SELECT a.target FROM core_author a JOIN entity e ON e.id=a.id AND e.rev=a.rev WHERE e.deleted=0 AND a.time_set=1 AND (a.end_s,a.end_n)>=(?,?) AND (a.start_s,a.start_n)<(?,?)
            UNION SELECT a.target FROM core_author a JOIN entity e ON e.id=a.id AND e.rev=a.rev WHERE e.deleted=0 AND a.time_set=1 AND a.end_s IS NULL AND (a.start_s,a.start_n)>=(?,?) AND (a.start_s,a.start_n)<(?,?)
            UNION SELECT a.target FROM desired_author a JOIN author_pending p ON p.id=a.id AND p.generation=a.rev WHERE a.time_set=1 AND (a.end_s,a.end_n)>=(?,?) AND (a.start_s,a.start_n)<(?,?)
            UNION SELECT a.target FROM desired_author a JOIN author_pending p ON p.id=a.id AND p.generation=a.rev WHERE a.time_set=1 AND a.end_s IS NULL AND (a.start_s,a.start_n)>=(?,?) AND (a.start_s,a.start_n)<(?,?)) """

        /**
         * Each timed branch takes start, sn, end, en in that order; the all-day branch takes the
         * day as ISO text bytes twice.
         */
        fun candidateArguments(day: LocalDate, start: Long, sn: Int, end: Long, en: Int): Array<Any> =
            (List(4) { listOf<Any>(start, sn, end, en) }.flatten() +
                listOf(day.toString().toByteArray(), day.toString().toByteArray()) +
                List(4) { listOf<Any>(start, sn, end, en) }.flatten()).toTypedArray()

        /**
         * Unknown stage codes are shown with their number.
         */
        fun stageName(stage: Int) = when (stage) {
            0 -> "Неизвестная стадия"
            1 -> "Бодрствование"
            2 -> "Сон без детализации"
            3 -> "Вне постели"
            4 -> "Лёгкий сон"
            5 -> "Глубокий сон"
            6 -> "REM"
            7 -> "Бодрствование в постели"
            else -> "Стадия $stage"
        }

        // Coordinates are stored as hex bit patterns of doubles
        private fun paceNumber(obj: JSONObject, key: String): Double? = obj.nullable(key)
            ?.let { java.lang.Double.longBitsToDouble(java.lang.Long.parseUnsignedLong(it, 16)) }

        /**
         * A missing key becomes a dash.
         */
        private fun exerciseNumber(obj: JSONObject, key: String) =
            obj.nullable(key)?.let { java.lang.Double.longBitsToDouble(java.lang.Long.parseUnsignedLong(it, 16)).toString() }
                ?: "—"
    }

    /**
     * Orders two stamps by second, then by nano; e.g. (5, 900) against (6, 0) is negative because
     * only the seconds are compared.
     */
    private fun compareStamp(firstSecond: Long, firstNano: Int, secondSecond: Long, secondNano: Int) =
        if (firstSecond == secondSecond) firstNano.compareTo(secondNano) else firstSecond.compareTo(secondSecond)

    /**
     * Text columns are stored as UTF-8 blobs.
     */
    private fun Cursor.text(i: Int): String? = if (isNull(i)) null else String(getBlob(i), Charsets.UTF_8)
    /**
     * Numeric columns hold raw double bits; null becomes a dash.
     */
    private fun Cursor.number(i: Int): String = if (isNull(i)) "—" else java.lang.Double.longBitsToDouble(getLong(i)).toString()
    /**
     * Formats an instant in the named zone with ZonedDateTime.toString.
     */
    private fun exact(second: Long, nano: Int, zone: String) = Instant.ofEpochSecond(second, nano.toLong()).atZone(ZoneId.of(zone)).toString()
}
