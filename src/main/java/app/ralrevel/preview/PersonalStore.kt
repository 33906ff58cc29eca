/*
 * Keeps the user's profile, goals and manual weight or hydration measurements as local edits
 * layered over synced data. Reads run in a read snapshot and merge the synced revision from entity
 * with the newest personal_intent row that is not done or superseded, so an editor shows the
 * pending value together with its status. Saves run in one transaction: they compare the editor
 * with the current state and validate the body. They then write the body under a fresh generation,
 * insert a pending intent linked to earlier open intents, and call the outbox to prepare. A
 * confirmed overwrite of a conflict, retired or blocked edit first supersedes the old intents and
 * blocks every pending intent that depends on them.
 */
package app.ralrevel.preview

import org.json.JSONArray
import org.json.JSONObject
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters
import java.util.UUID

/**
 * s serves every query, insert and transaction below; registry is only handed on to CollectorStore
 * and PageApply for metric data.
 */
class PersonalStore(val s: NativeStore, val registry: JSONObject) {
    val native = PersonalNative(s)
    companion object {
        // Every read and write of the profile goes through this one id.
        val PROFILE_ID = importedId("personal-profile")
        // Returned as the body when nothing is stored, and as the comparison baseline for a
        // profile with no synced revision.
        fun emptyProfile() = json(
            "type" to "profile", "sourceKey" to null, "sourceRevision" to null,
            "sex" to null, "birthDate" to null, "height" to null, "weight" to null,
            "onboarding" to false
        )

        // Returns inclusive first and last days of the period holding day. For example, a
        // Wednesday in WEEK gives the Monday before it and the Sunday six days later, and any day
        // of February in a leap year gives the 1st and the 29th.
        fun period(day: LocalDate, period: String): Pair<LocalDate, LocalDate> = when (period) {
            "WEEK" -> day.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).let { it to it.plusDays(6) }
            "MONTH" -> day.withDayOfMonth(1).let { it to it.plusMonths(1).minusDays(1) }
            "YEAR" -> day.withDayOfYear(1).let { it to it.plusYears(1).minusDays(1) }
            else -> error("goal_period")
        }

        // The editor starts with rev and generation 0, which is what lets save accept a
        // never-stored goal without loading it.
        fun newGoal(day: LocalDate, period: String = "WEEK", text: String = "") = period(day, period).let {
            PersonalEditor(
                UUID.randomUUID().toString(), "goal", 0L, 0L,
                json(
                    "type" to "goal", "sourceKey" to null, "sourceRevision" to null,
                    "text" to text, "period" to period, "start" to it.first.toString(),
                    "end" to it.second.toString(), "completed" to false
                )
            )
        }
    }

    /**
     * 0 means the id has no synced entity row yet.
     */
    private fun revision(id: ByteArray) = s.query("SELECT rev FROM entity WHERE id=?", id).use { if (it.moveToFirst()) it.getLong(0) else 0L }
    /**
     * Finds the newest open intent for the id; a new intent records it as its dependency so it is
     * chained after that edit.
     */
    private fun dependency(id: ByteArray): Long? =
        s.query(
            "SELECT generation FROM personal_intent WHERE id=? AND status NOT IN " +
                "('done','superseded') ORDER BY generation DESC LIMIT 1",
            id
        )
            .use { if (it.moveToFirst()) it.getLong(0) else null }
    /**
     * Unlike dependency, this skips conflict, retired and blocked intents, and any patch whose
     * mask is 0, so weight intents that did not change the profile are never chained on.
     */
    private fun profileDependency(): Long? =
        s.query(
            "SELECT i.generation FROM personal_intent i " +
                "JOIN personal_profile_patch p USING(generation) " +
                "WHERE i.kind IN ('profile','manual_WEIGHT') AND p.mask<>0 AND " +
                "i.status IN ('pending','prepared','accepted') " +
                "ORDER BY i.generation DESC LIMIT 1"
        ).use { if (it.moveToFirst()) it.getLong(0) else null }

    fun profile(canonicalOnly: Boolean = false) = load(PROFILE_ID, "profile", canonicalOnly)
    fun load(id: String, kind: String, canonicalOnly: Boolean = false) = s.readSnapshot {
        val key = uuid(id)
        val rev = revision(key)
        // A profile read with pending edits is handed to ProfilePatches with the synced rev; the
        // code below handles goals and canonical-only reads.
        if (kind == "profile" && !canonicalOnly) return@readSnapshot ProfilePatches(this).read(rev)
        // With canonicalOnly no intent is looked up, so the result reflects only the synced
        // revision.
        val intent = if (canonicalOnly) null else if (kind == "profile") {
            s.query(
                "SELECT i.generation,i.status,i.action FROM personal_intent i JOIN desired_profile p ON p.rev=i.generation AND p.id=? WHERE i.status NOT IN ('done','superseded') ORDER BY i.generation DESC LIMIT 1",
                key
            )
                .use { if (it.moveToFirst()) Triple(it.getLong(0), it.getString(1), it.getString(2)) else null }
        } else s.query("SELECT generation,status,action FROM personal_intent WHERE id=? AND status NOT IN ('done','superseded') ORDER BY generation DESC LIMIT 1", key)
            .use { if (it.moveToFirst()) Triple(it.getLong(0), it.getString(1), it.getString(2)) else null }
        // An open intent decides deletion by its action; with none, the entity's deleted flag
        // decides.
        val deleted = if (intent != null) intent.third == "delete"
        else s.scalar("SELECT count(*) FROM entity WHERE id=? AND deleted=1", key) > 0L
        // A pending body wins over the synced one; with neither, the empty profile template is
        // returned.
        val body = when {
            intent != null -> native.read(key, intent.first, kind, true)
            rev > 0L -> native.read(key, rev, kind)
            else -> emptyProfile()
        }
        // Without an open intent the editor has generation 0 and status "synced".
        PersonalEditor(id, kind, rev, intent?.first ?: 0L, body, intent?.second ?: "synced", deleted)
    }

    fun goals(): List<PersonalEditor> = s.readSnapshot {
        // The UNION also picks up goals that exist only as unsynced intents and removes duplicate
        // ids.
        val ids = s.query("SELECT id FROM entity WHERE kind='goal' UNION SELECT id FROM personal_intent WHERE kind='goal'")
            .use { cursor -> buildList { while (cursor.moveToNext()) add(uuid(cursor.getBlob(0))) } }
        // Each goal is loaded separately. Sorting puts non-deleted goals first, then orders by the
        // ISO start string, which compares like the date, and finally by id.
        ids.map { load(it, "goal") }
            .sortedWith(compareBy<PersonalEditor> { it.deleted }.thenBy { it.body.getString("start") }.thenBy { it.id })
    }

    fun save(
        editor: PersonalEditor,
        body: JSONObject,
        action: String = "put",
        confirmed: Boolean = false
    ): String = s.transaction {
        // Skips the load for a goal id that has no entity row and no open intent, so a fresh
        // editor is compared with itself.
        val current = if (editor.rev == 0L && editor.generation == 0L && editor.kind == "goal" &&
            revision(uuid(editor.id)) == 0L && dependency(uuid(editor.id)) == null
        ) editor else load(editor.id, editor.kind)
        // Optimistic check: a sync or another save since the editor was loaded changes rev or
        // generation and rejects this save.
        if (current.rev != editor.rev || current.generation != editor.generation) {
            throw IllegalStateException("stale_editor")
        }
        // A problem state can only be saved over with confirmation; without it the same
        // stale_editor error is raised.
        val overwrite = confirmed && current.status in setOf("conflict", "retired", "blocked")
        if (!confirmed &&
            current.status in setOf("conflict", "retired", "blocked")
        ) {
            throw IllegalStateException("stale_editor")
        }
        // A deleted goal accepts only a non-put action such as "restore".
        if (current.deleted && action == "put") {
            throw IllegalArgumentException("Цель удалена. Используйте «Вернуть цель».")
        }
        // Validation gets the editor's old body so unchanged values are not re-checked against
        // ranges.
        validate(body, editor.body)
        canonical(body)
        val mask = if (editor.kind == "profile") {
            // The mask holds the profile fields that differ. On overwrite the current editor's
            // pending mask is ORed in, so fields from the superseded patch are still carried.
            ProfilePatches.difference(editor.body, body) or if (overwrite) current.pendingMask else 0L
        } else 0L
        // A profile put that changes nothing writes no intent and returns at once.
        if (editor.kind == "profile" && mask == 0L && action == "put") return@transaction editor.id
        // Runs before the dependency lookup; superseded intents are excluded from it, and an
        // overwrite passes null anyway.
        if (overwrite) supersede(uuid(editor.id))
        // Generations are global across all intents: with 3 and 7 present, the next is 8.
        val generation = next()
        val key = uuid(editor.id)
        val dependency = if (overwrite) null else dependency(key)
        val profileDependency =
            if (editor.kind == "profile" && !overwrite) profileDependency() else null
        // Recorded as profile_base: the profile revision this edit was made against.
        val profileRevision = profile().rev
        native.put(key, generation, body, true)
        intent(
            generation,
            key,
            editor.kind,
            editor.rev,
            dependency,
            profileRevision,
            profileDependency,
            action
        )
        // The patch mask is stored under the same generation so profile reads can apply it.
        if (editor.kind == "profile") ProfilePatches(this).put(generation, mask)
        // Runs inside the same transaction, after the intent row exists.
        PersonalOutbox(this).prepare()
        editor.id
    }

    /**
     * The id is derived from the source and the target period, so carrying the same goal over
     * twice targets the same id. The Boolean is false when an existing, non-deleted goal was left
     * untouched.
     */
    internal fun carryOverGoal(
        sourceId: String,
        spec: CarryOverSpec
    ): Pair<String, Boolean> = s.transaction {
        val id = GoalCalendar.carryOverId(sourceId, spec.period, spec.start, spec.end)
        val key = uuid(id)
        val existing = revision(key) > 0L || dependency(key) != null
        val body = json(
            "type" to "goal",
            "sourceKey" to null,
            "sourceRevision" to null,
            "text" to spec.text,
            "period" to spec.period,
            "start" to spec.start.toString(),
            "end" to spec.end.toString(),
            "completed" to false
        )
        // A deleted carry-over is restored and an unknown id is created fresh; the new editor with
        // rev and generation 0 passes save's shortcut.
        if (existing) {
            val loaded = load(id, "goal")
            if (loaded.deleted) save(loaded, body, action = "restore")
            else return@transaction id to false
        } else save(PersonalEditor(id, "goal", 0L, 0L, body), body, action = "put")
        id to true
    }

    /**
     * One above the highest generation in personal_intent, or 1 when the table is empty.
     */
    private fun next() = s.scalar("SELECT coalesce(max(generation),0)+1 FROM personal_intent")
    private fun intent(
        generation: Long,
        id: ByteArray,
        kind: String,
        base: Long,
        dependency: Long?,
        profileRevision: Long,
        profileDependency: Long?,
        action: String
    ) {
        // Every intent starts as pending with result_rev, result_profile and seq left null.
        s.insert(
            "personal_intent",
            "generation,id,kind,base_rev,dependency,profile_base,profile_dependency,action,status,result_rev,result_profile,seq",
            listOf(generation, id, kind, base, dependency, profileRevision, profileDependency, action, "pending", null, null, null)
        )
    }

    private fun validate(b: JSONObject, old: JSONObject) {
        if (b.getString("type") == "profile") {
            // A non-finite value always fails, but the range is checked only when the value
            // changed. An unchanged stored height of 300 passes, while editing it to 300 throws.
            for ((field, range) in listOf("height" to (50.0..260.0), "weight" to (2.0..500.0))) {
                val v = real(b.nullable(field)) ?: continue
                if (!v.isFinite() || (
                        b.nullable(field) != old.nullable(field) &&
                        v !in range
                        )
                ) {
                    throw IllegalArgumentException("Неверное значение $field")
                }
            }
            val sex = b.nullable("sex")
            // An empty string is accepted alongside MALE and FEMALE, and only a changed sex value
            // is checked.
            if (sex != old.nullable("sex") && sex != null && sex !in setOf("", "MALE", "FEMALE")) throw IllegalArgumentException("Выберите пол для расчёта или пропустите поле")
            // Only a changed birth date is parsed; LocalDate.parse throws on a malformed string.
            b.nullable("birthDate")?.takeIf { it != old.nullable("birthDate") }?.let { if (LocalDate.parse(it) > LocalDate.now()) throw IllegalArgumentException("Дата рождения в будущем") }
            return
        }
        // require throws IllegalArgumentException with the given message.
        require(b.getString("period") in setOf("WEEK", "MONTH", "YEAR"))
        require(LocalDate.parse(b.getString("start")) <= LocalDate.parse(b.getString("end"))) { "Конец раньше начала" }
        // && binds tighter than ||, so blank text passes only when it equals the old text and the
        // goal has a sourceKey.
        require(
            b.getString("text").isNotBlank() ||
                b.getString("text") == old.optString("text") &&
                old.nullable("sourceKey") != null
        ) { "Введите цель" }
    }

    fun measurement(id: String, canonicalOnly: Boolean = false) =
        s.readSnapshot { measurementSnapshot(id, canonicalOnly, true) }

    /**
     * Uses the shorter preview text; checkNotNull throws if MeasurementReader produced no
     * effective time.
     */
    fun measurementSummary(id: String): MeasurementSummary =
        s.readSnapshot {
            measurementSnapshot(id, canonicalOnly = false, fullText = false).let {
                MeasurementSummary(
                    it.id,
                    it.rev,
                    it.generation,
                    it.observation.meta.getString("metric"),
                    measurementNumber(it),
                    checkNotNull(it.effectiveAt),
                    it.hidden,
                    it.deleted,
                    it.status,
                    it.observation.record.optJSONObject("manual")?.nullable("title"),
                    it.observation.record.optJSONObject("manual")?.nullable("text")
                )
            }
        }

    private fun measurementSnapshot(
        id: String,
        canonicalOnly: Boolean,
        fullText: Boolean
    ): MeasurementEditor {
        val key = uuid(id)
        val rev = revision(key)
        // Only intents whose kind starts with manual_ count as measurement edits.
        val intent = if (canonicalOnly) null else s.query(
            "SELECT generation,status,action FROM personal_intent WHERE id=? AND " +
                "kind LIKE 'manual_%' AND status NOT IN ('done','superseded') " +
                "ORDER BY generation DESC LIMIT 1",
            key
        ).use { if (it.moveToFirst()) Triple(it.getLong(0), it.getString(1), it.getString(2)) else null }
        // An unsynced collector_item row supplies a generation and a deletion flag that override
        // the entity table.
        val tombstone = if (canonicalOnly) null else s.query(
            "SELECT generation,deleted FROM collector_item WHERE id=? AND status<>'synced'",
            key
        ).use { if (it.moveToFirst()) it.getLong(0) to (it.getInt(1) != 0) else null }
        // The second argument is true unless the read is canonical-only for an id that already has
        // a revision.
        val observation = checkNotNull(CollectorStore(s, registry).readMetric(key, !canonicalOnly || rev == 0L))
        val generation = intent?.first ?: 0L
        // With an open intent, the metric revision saved for that generation is used to find its
        // manual text; otherwise the synced rev is used.
        val sourceGeneration = if (generation > 0) s.scalar(
            "SELECT metric_rev FROM personal_metric_ref WHERE generation=?",
            generation
        ) else rev
        val manual = if (fullText) {
            native.measurementText(key, sourceGeneration, generation > 0L)
        } else {
            native.measurementPreview(key, sourceGeneration, generation > 0L)
        }
        if (manual != null) observation.record.put("manual", manual)
        val hidden = if (canonicalOnly) null else s.query(
            "SELECT action FROM personal_intent WHERE id=? AND action IN ('hide','show') AND status NOT IN ('done','superseded') ORDER BY generation DESC LIMIT 1",
            key
        ).use { if (it.moveToFirst()) it.getString(0) else null }
        // The newest open hide or show intent wins; otherwise MeasurementReader decides from the
        // entity's hidden flag.
        val hiddenValue = when (hidden) {
            "hide" -> true
            "show" -> false
            else -> MeasurementReader(this).authorHidden(
                key,
                s.scalar("SELECT count(*) FROM entity WHERE id=? AND hidden=1", key) > 0L
            )
        }
        // Precedence: a delete or restore intent, then the unsynced collector_item flag, then the
        // entity's deleted flag.
        val deletedValue = when {
            intent?.third == "delete" -> true
            intent?.third == "restore" -> false
            else -> tombstone?.second ?: (
                s.scalar("SELECT count(*) FROM entity WHERE id=? AND deleted=1", key) > 0L
            )
        }
        // The editor's sourceGeneration is the collector_item generation, not the local variable
        // above. effectiveAt is filled in afterwards because the reader needs the built editor.
        return MeasurementEditor(
            id,
            rev,
            generation,
            observation,
            hiddenValue,
            deletedValue,
            intent?.second ?: "synced",
            sourceGeneration = tombstone?.first ?: 0L,
            action = intent?.third ?: "put"
        ).let { it.copy(effectiveAt = MeasurementReader(this).effectiveTime(it)) }
    }

    fun newMeasurement(kind: String, at: Instant, zone: String, device: String): MeasurementEditor {
        val id = UUID.randomUUID().toString()
        // The offset comes from the zone rules at that instant, so daylight-saving shifts are
        // applied.
        val offset = ZoneId.of(zone).rules.getOffset(at).totalSeconds
        // The value starts at 0.0, which saveMeasurement rejects for both metrics until the user
        // enters a real value.
        val observation = MetricObservation(
            json("metric" to kind, "source" to json("origin" to "USER", "device" to device, "package" to "app.ralrevel.preview", "namespace" to "manual", "deviceLabel" to null), "zone" to zone, "startOffset" to offset, "endOffset" to null, "stream" to null),
            json("id" to id, "key" to b64(id), "meta" to 0, "sourceVersion" to "0", "sourceOrder" to null, "modified" to null, "start" to instant(at), "end" to null, "single" to json("at" to null, "component" to 0, "value" to json("f64" to bits(0.0))), "manual" to json("title" to if (kind == "WEIGHT") "Вес" else "Вода", "text" to ""))
        )
        // rev, generation and sourceGeneration are all 0, so saveMeasurement skips its staleness
        // check for this editor.
        return MeasurementEditor(id, 0L, 0L, observation, false, false, "new")
    }

    fun saveMeasurement(
        e: MeasurementEditor,
        input: MetricObservation,
        action: String = "put",
        confirmed: Boolean = false
    ): String = s.transaction {
        val local = input.meta.getJSONObject("source").getString("origin") == "USER"
        // Measurements from other origins are read-only apart from hiding and showing.
        if (!local && action !in setOf("hide", "show")) {
            throw IllegalArgumentException("Источник доступен только для чтения")
        }
        val metric = input.meta.getString("metric")
        require(metric == "WEIGHT" || metric == "HYDRATION")
        val weightNode = input.record.getJSONObject("single").getJSONObject("value")
        // The value comes from the f64 bit string when present, otherwise from the decimal string.
        val v = if (weightNode.has("f64")) real(weightNode.getString("f64"))!! else weightNode.getString("decimal").toDouble()
        if (local && (
                !v.isFinite() || if (metric == "WEIGHT") {
                    v !in 2.0..500.0
                } else {
                    v <= 0.0
                }
                )
        ) {
            throw IllegalArgumentException("Неверное значение")
        }
        // Only stored or pending measurements are checked; all three counters must match the
        // current snapshot.
        if (e.rev > 0 || e.generation > 0 || e.sourceGeneration > 0) {
            val current = measurement(e.id)
            if (current.rev != e.rev || current.generation != e.generation || current.sourceGeneration != e.sourceGeneration ||
                !confirmed && current.status in setOf("conflict", "retired", "blocked")
            ) {
                throw IllegalStateException("stale_editor")
            }
        }
        val overwrite = confirmed &&
            measurement(e.id).status in setOf("conflict", "retired", "blocked")
        if (overwrite) supersede(uuid(e.id))
        // Read before anything is written, so profile_base holds the prior revision and a weight
        // update starts from the prior body.
        val profileBefore = profile()
        val generation = next()
        val key = uuid(e.id)
        val dependency = if (overwrite) null else dependency(key)
        val profileDependency =
            if (local && metric == "WEIGHT" && !overwrite) profileDependency() else null
        val observationString = canonical(json("meta" to input.meta, "record" to input.record))
        val observationSize = observationString.toByteArray().size
        // The canonical JSON size in bytes is capped; a larger save fails before anything is
        // stored.
        if (observationSize > 1966080) {
            throw IllegalArgumentException(
                "Измерение превышает размер одной порции; " +
                    "сократите новую заметку"
            )
        }
        // One above the larger of the highest metric rev and the collector_item generation. With
        // rev 4 and generation 6 this gives 7, so each save gets a new revision.
        val result = s.scalar(
            "SELECT max(v)+1 FROM " +
                "(SELECT coalesce(max(rev),0) v FROM collector_metric WHERE id=? " +
                "UNION ALL SELECT coalesce(max(generation),0) FROM collector_item WHERE id=?)",
            key,
            key
        )
        // A copy of the record is stamped with the new rev and meta index 0, which points at the
        // single meta entry passed below.
        val record = JSONObject(input.record.toString()).apply {
            put("rev", result.toString())
            put("meta", 0)
        }
        PageApply(s, registry).metrics(
            json("meta" to JSONArray().put(input.meta), "records" to JSONArray().put(record)),
            true
        )
        record.optJSONObject("manual")?.let { native.measurement(key, result, it, true) }
        // Hide and show keep the editor's deletion state; only delete sets it and only restore
        // clears it.
        val deleted = action == "delete" || e.deleted && action != "restore"
        val stored = canonical(record)
        // Upserts the local tracking row with status manual and a digest of the canonical record.
        s.exec(
            "INSERT INTO collector_item VALUES(?,'metric',?,?,?,'manual',NULL,?) " +
                "ON CONFLICT(id) DO UPDATE SET generation=excluded.generation," +
                "base_rev=excluded.base_rev,deleted=excluded.deleted,status='manual'," +
                "digest=excluded.digest",
            key,
            result,
            e.rev,
            if (deleted) 1 else 0,
            sha(stored.toByteArray())
        )
        intent(
            generation,
            key,
            (if (local) "manual_" else "manual_HC_") + metric,
            e.rev,
            dependency,
            profileBefore.rev,
            profileDependency,
            action
        )
        // Links the intent generation to the metric revision; measurementSnapshot reads this link
        // back.
        s.insert("personal_metric_ref", "generation,id,metric_rev", listOf(generation, key, result))
        // A local weight save also writes a profile body under the same generation. Weight is set
        // only for a put or restore of the latest manual measurement; otherwise the patch mask is
        // 0.
        if (local && metric == "WEIGHT") {
            val profile = JSONObject(profileBefore.body.toString())
            val setCurrent = action in setOf("put", "restore") &&
                MeasurementReader(this@PersonalStore).latestManual() == e.id
            if (setCurrent) profile.put("weight", bits(v))
            native.put(uuid(PROFILE_ID), generation, profile, true)
            ProfilePatches(this).put(generation, if (setCurrent) 8L else 0L)
        }
        PersonalOutbox(this).prepare()
        e.id
    }

    /**
     * Stores the comment as a pending row under a random id, with its text as bytes, then asks
     * AuthorOutbox to prepare.
     */
    fun comment(id: String, text: String): Unit = s.transaction {
        require(text.isNotBlank())
        val instant = Instant.now()
        s.insert(
            "author_comment",
            "id,parent,at_s,at_n,text,status",
            listOf(
                uuid(UUID.randomUUID().toString()),
                uuid(id),
                instant.epochSecond,
                instant.nano,
                text.toByteArray(),
                "pending"
            )
        )
        AuthorOutbox(s).prepare()
    }
    /**
     * canonicalBody is the synced body when a revision exists. Otherwise it is the empty template
     * for a profile and the editor's own body for a goal.
     */
    fun comparison(id: String, kind: String) =
        s.readSnapshot {
            load(id, kind).let {
                it.copy(
                    canonicalBody = if (it.rev > 0) {
                        load(id, kind, true).body
                    } else if (kind == "profile") {
                        emptyProfile()
                    } else it.body
                )
            }
        }

    private fun supersede(id: ByteArray) {
        // Prepared or accepted intents are treated as in flight and cannot be superseded.
        if (s.scalar(
                "SELECT count(*) FROM personal_intent WHERE id=? AND status IN ('prepared','accepted')",
                id
            ) != 0L
        ) {
            throw IllegalStateException("Дождитесь ответа или сохраните позднюю правку")
        }
        s.exec(
            "UPDATE personal_intent SET status='superseded' WHERE id=? " +
                "AND status IN ('conflict','retired','blocked','pending')",
            id
        )
        // Block pending intents that depend on superseded ones, repeating until none are left
        do {
            // Counts before updating so the loop runs once more after each layer. If A is
            // superseded, B depends on A and C on B, pass one blocks B, pass two blocks C and pass
            // three finds none.
            val blocked = s.scalar(
                "SELECT count(*) FROM personal_intent WHERE status='pending' AND " +
                    "(dependency IN (SELECT generation FROM personal_intent WHERE status IN ('superseded','blocked')) OR " +
                    "profile_dependency IN (SELECT generation FROM personal_intent WHERE status IN ('superseded','blocked')))"
            )
            s.exec(
                "UPDATE personal_intent SET status='blocked' WHERE status='pending' AND " +
                    "(dependency IN (SELECT generation FROM personal_intent WHERE status IN ('superseded','blocked')) OR " +
                    "profile_dependency IN (SELECT generation FROM personal_intent WHERE status IN ('superseded','blocked')))"
            )
        } while (blocked > 0)
    }
}
