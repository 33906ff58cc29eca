/*
 * Gathers saves left in a conflicted or blocked state across several tables, turns each into a
 * keyed replay closure, and runs them one at a time through settle(). entries() and personal()
 * query the pending rows up front and return key-to-closure pairs. once() then runs each closure
 * inside nativeStore.transaction and counts it only when it returns true. Before a replay, the
 * sent() overloads collect the outbox refusals recorded since the last completed write and pass
 * them to repeatable(), which stops after LIMIT refusals or while the local revision lags the
 * newest one. The per-key success counts live in the companion, so all instances in the process
 * share them until forget() is called.
 */
package app.ralrevel.preview

import java.time.LocalDate
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.text.Charsets
import org.json.JSONException
import org.json.JSONObject

// Replays conflicted or blocked saves the user chose to keep. Each key is
// replayed successfully at most LIMIT times per process; forget() resets the counts.
class PhoneWins(private val nativeStore: NativeStore, private val registry: JSONObject) {
    /**
     * One personal_intent row as read by personal(): the item id, its kind, the intent's
     * generation and its action, which keep() and sent() use to pick a store and a save mode.
     */
    private class Open(val id: ByteArray, val kind: String, val generation: Long, val action: String)

    // Returns how many replays committed; any failure while collecting counts as none.
    fun settle(): Int {
        /**
         * The closures run one after another, and once() catches its own replay failures, so this
         * catch only fires when entries() or personal() throw while querying; in that case no
         * replay is attempted at all.
         */
        return try {
            (entries() + personal()).count { (key, win) -> once(key, win) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            0
        }
    }

    /**
     * Example with LIMIT 3: a key that has already committed three times in this process returns
     * false here without touching the store, while a key that committed twice gets one more try.
     */
    private fun once(key: String, win: () -> Boolean): Boolean {
        if ((settled[key] ?: 0) >= LIMIT) return false
        val took = try {
            // The closure runs inside the store's transaction. Any exception it throws, such as a
            // JSON or parse error during a replay, counts as not taken, while cancellation is
            // rethrown.
            nativeStore.transaction(win)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            false
        }
        // Only committed replays raise the count, so a key whose closure keeps returning false is
        // tried again on every settle().
        if (took) settled.merge(key, 1) { a, b -> a + b }
        return took
    }

    private fun entry(key: String, win: () -> Boolean) = key to win

    /**
     * Returns the entity's current revision, or 0 when there is no row, so a refusal at rev 0
     * always passes the revision comparison.
     */
    private fun rev(id: ByteArray) = nativeStore.query("SELECT rev FROM entity WHERE id=?", id).use {
        if (it.moveToFirst()) it.getLong(0) else 0L
    }

    private fun parsed(bytes: ByteArray) = JSONObject(bytes.toString(Charsets.UTF_8))

    /**
     * Both queries run now, while settle() is collecting; the closures built below act on these
     * rows later, inside once().
     */
    private fun entries(): List<Pair<String, () -> Boolean>> {
        val pending = nativeStore.query(
            "SELECT id,target,kind,generation FROM author_pending WHERE status='conflict' ORDER BY generation",
        ).use { r -> buildList<List<Any>> { while (r.moveToNext()) { add(listOf(r.getBlob(0), r.getBlob(1), r.getString(2), r.getLong(3))) } } }
        val notes = nativeStore.query(
            "SELECT id,generation FROM overlay WHERE status='conflict'",
        ).use { r -> buildList<Pair<ByteArray, Long>> { while (r.moveToNext()) { add(r.getBlob(0) to r.getLong(1)) } } }
        return pending.map { row ->
            val id = row[0] as ByteArray
            val window = row[1] as ByteArray
            // Visibility rows replay the hidden flag of their generation, and every other kind
            // goes through the author replay. The two use different key prefixes, so their counts
            // never mix.
            if (row[2] == "visibility") entry("visibility:${id.uuid()}") { visibility(id, window, row[3] as Long) }
            else entry("author:${id.uuid()}") { author(id, window) }
        } + notes.map { (id, generation) -> entry("note:${id.uuid()}") {
            // A conflicted note is resolved only when its outbox refusals allow a replay;
            // otherwise the closure reports that nothing was done.
            if (sent(id)) {
                NoteOutbox(nativeStore).resolve(id, generation, true)
                true
            } else false
        } }
    }

    // Refusals come newest first; LIMIT or more of them stop the replay. With
    // headWins a deleted answer at the head is not replayed.
    private fun repeatable(refusals: List<Refusal>, headWins: Boolean, deleted: (Refusal) -> Boolean) = when {
        refusals.size >= LIMIT -> false
        else -> {
            val head = refusals.firstOrNull()
            // Example: with headWins, a newest refusal whose answer has deleted true blocks the
            // replay outright; without headWins, only the predicate decides. The predicate is
            // tested against the newest refusal alone, and an empty list allows the replay.
            head == null || ((!headWins || !head.answer.optBoolean("deleted")) && deleted(head))
        }
    }

    /**
     * Refusals are the conflicted outbox results for this id after its last done seq, newest
     * first. Each takes its rev from the answer's rev text (0 if absent) and a linked value of 0.
     * Example: a newest refusal at rev 7 passes when the entity is at rev 7 and fails at rev 6.
     */
    private fun sent(entity: ByteArray) = repeatable(
        nativeStore.query(
            "SELECT result FROM outbox WHERE id=? AND state='conflict' AND result IS NOT NULL" +
                " AND seq>(SELECT coalesce(max(seq),0) FROM outbox WHERE id=? AND state='done') ORDER BY seq DESC",
            entity, entity,
        ).use { r -> buildList { while (r.moveToNext()) { val a = parsed(r.getBlob(0)); add(Refusal(a, a.optString("rev", "0").toLong(), 0)) } } },
        headWins = true,
    ) { rev(entity) >= it.rev }

    /**
     * True only when exactly one conflicted author_pending row exists for the id; both none and
     * duplicates stop the author and visibility replays.
     */
    private fun waits(id: ByteArray) = nativeStore.scalar("SELECT count(*) FROM author_pending WHERE id=? AND status='conflict'", id) == 1L

    private fun author(id: ByteArray, target: ByteArray) = if (!waits(id) || !sent(id)) false else {
        val store = AuthorStore(nativeStore)
        val win = store.load(target)
        // When the loaded target has no group and a stored portion exists, that portion is
        // reapplied at the loaded generation; otherwise the loaded state is passed to resolve with
        // true.
        if (win.group == null && store.portion(target) != null) store.reapplyPortion(target, win.generation)
        else store.resolve(win, true)
        true
    }

    private fun visibility(id: ByteArray, target: ByteArray, generation: Long) = if (!waits(id) || !sent(id)) false else {
        // The hidden flag is read at the pending row's own generation. A null flag leaves nothing
        // to apply, so the replay is not counted.
        val hidden = AuthorNative(nativeStore).read(id, generation, true).hidden
        if (hidden == null) false else {
            EntryActions(nativeStore).visibility(target, hidden)
            true
        }
    }

    // The oldest open intent per item, skipped while a newer unfinished or a
    // retired, prepared or accepted intent exists for it.
    private fun personal() = nativeStore.query(
        "SELECT i.id,i.kind,i.generation,i.action FROM personal_intent i" +
            " WHERE i.status IN ('conflict','blocked')" +
            " AND NOT EXISTS(SELECT 1 FROM personal_intent j WHERE j.id=i.id AND j.generation>i.generation AND j.status NOT IN ('done','superseded'))" +
            " AND NOT EXISTS(SELECT 1 FROM personal_intent j WHERE j.id=i.id AND j.status IN ('retired','prepared','accepted'))" +
            " ORDER BY i.generation",
    ).use { r -> buildList { while (r.moveToNext()) add(Open(r.getBlob(0), r.getString(1), r.getLong(2), r.getString(3))) } }.map { open ->
        entry("${open.kind}:${open.id.uuid()}") { sent(open) && keep(open) }
    }

    /**
     * One outbox refusal: the parsed answer, the revision it was refused at, and a second revision
     * that only the personal path fills; the author and note paths pass 0.
     */
    private class Refusal(val answer: JSONObject, val rev: Long, val linked: Long)

    private fun sent(item: Open): Boolean {
        /**
         * Only intents newer than the highest done generation count; with no done intent the bound
         * is 0, so every generation qualifies.
         */
        val undone = nativeStore.scalar(
            "SELECT coalesce(max(generation),0) FROM personal_intent WHERE id=? AND status='done'",
            item.id,
        )
        val refusals = nativeStore.query(
            "SELECT x.result,i.result_rev,i.result_profile,i.status FROM personal_intent i JOIN outbox x ON x.seq=i.seq" +
                " WHERE i.id=? AND i.generation>? AND x.state='conflict' AND x.result IS NOT NULL" +
                " ORDER BY i.generation DESC",
            item.id, undone,
        ).use { r ->
            buildList { while (r.moveToNext()) add(
                Refusal(parsed(r.getBlob(0)), r.getLong(1), r.getLong(2)) to r.getString(3),
            ) }
        }
        /**
         * This limit also counts refusals from blocked intents, while the check below sees only
         * conflicted ones. Example: two conflicted refusals plus one blocked refusal already stop
         * the replay.
         */
        if (refusals.size >= LIMIT) return false
        val windows = refusals.filter { it.second == "conflict" }
        /**
         * Only put actions let a deleted newest answer block the replay. Besides the entity
         * revision, memory notes need their links revision at or past the refusal's linked value,
         * and manual_WEIGHT needs the profile entity's revision at or past it.
         */
        return repeatable(windows.map { it.first }, headWins = item.action == "put") { refusal ->
            rev(item.id) >= refusal.rev && when (item.kind) {
                "memoryNote" -> MemoryStore(nativeStore).load(item.id.uuid(), true).linksRev >= refusal.linked
                "manual_WEIGHT" -> rev(PersonalStore.PROFILE_ID.uuid()) >= refusal.linked
                else -> true
            }
        }
    }

    // Saves the item again when it is still conflicted or blocked; false when nothing was saved.
    private fun keep(item: Open): Boolean {
        val uuid = item.id.uuid()
        val store = PersonalStore(nativeStore, registry)
        // Each branch reloads the current state and saves again only if the status is still
        // conflict or blocked; otherwise it returns false, so a value settled elsewhere since
        // collection is left untouched.
        when {
            item.kind == "settings" -> SettingsStore(nativeStore).run { load().let { if (it.status in CHOICE) save(it, it.body, true) else return false } }
            item.kind == "profile" -> store.profile().let { if (it.status in CHOICE) store.save(it, it.body, "put", true) else return false }
            item.kind == "goal" -> store.load(uuid, "goal").let { if (it.status in CHOICE) store.save(it, it.body, item.action, true) else return false }
            item.kind.startsWith("manual_") -> store.measurement(uuid).let { stored ->
                if (stored.status !in CHOICE) return false
                // stored and saved are two loads of the same measurement, the second with the true
                // flag; the replay builds on saved's observation and its effectiveAt.
                val saved = store.measurement(uuid, true)
                val current = saved.observation
                // Reparsing the text produces separate copies, so the edits below leave current
                // itself unchanged.
                val record = JSONObject(current.record.toString())
                val meta = JSONObject(current.meta.toString())
                // a user-entered measurement carries its value, times and notes over
                if (stored.observation.meta.getJSONObject("source").getString("origin") == "USER") {
                    val notes = record.optJSONObject("manual") ?: json("title" to null, "text" to null)
                    replayMeasurement(record, meta, stored.observation.record,
                        stored.observation.meta, notes)
                    record.put("manual", notes)
                }
                // For any other origin, record and meta are unmodified copies of current, so the
                // save writes that observation under the stored intent's action.
                store.saveMeasurement(stored.copy(observation = current, effectiveAt = saved.effectiveAt),
                    MetricObservation(meta, record), stored.action, true)
            }
            item.kind == "dayReview" -> {
                val review = ReviewStore(nativeStore)
                // The day comes from this intent's own generation, so the visit check below tests
                // the day this intent recorded.
                val day = review.native.read(item.id, item.generation, "dayReview", true).getString("day")
                // a day with a visit row is left alone
                if (nativeStore.scalar("SELECT count(*) FROM review_visit WHERE day=?", day) > 0) return false
                review.load(day).let { if (it.status in CHOICE) review.save(it, it.body, true) else return false }
            }
            item.kind == "boundary" -> {
                val dayWindows = DayWindowStore(nativeStore)
                val day = dayWindows.native(item.id, item.generation, true).getString("day")
                // a day with an open draft is left alone
                if (nativeStore.scalar("SELECT count(*) FROM boundary_draft WHERE day=?", day) > 0) return false
                // LocalDate.parse throws on a malformed day string, and once() counts that as a
                // failed replay.
                dayWindows.load(LocalDate.parse(day)).let { if (it.status in CHOICE) dayWindows.save(it, it.body, true) else return false }
            }
            item.kind == "memoryNote" -> {
                val memory = MemoryStore(nativeStore)
                // a note with a visit row is left alone
                if (nativeStore.scalar("SELECT count(*) FROM memory_visit WHERE id=?", item.id) > 0) return false
                memory.load(uuid).let { if (it.status in CHOICE) memory.save(it, it.body, it.links, item.action, true) else return false }
            }
            item.kind == "reportClarification" -> {
                val store = ClarificationStore(nativeStore)
                // A missing clarification, a status outside CHOICE or an unresolvable target each
                // end the replay without saving.
                val clarification = store.load(uuid) ?: return false
                if (clarification.status !in CHOICE) return false
                val target = store.targetOf(clarification) ?: return false
                store.save(target, clarification, clarification.judgment, clarification.text, true)
            }
            else -> return false
        }
        // Reached only after a branch has saved; every skip returns false earlier.
        return true
    }

    companion object {
        /**
         * Caps both the successful replays per key and the number of refusals after which a replay
         * is no longer attempted.
         */
        const val LIMIT = 3

        // statuses a replay may still resolve
        private val CHOICE = setOf("conflict", "blocked")

        /**
         * Kept in the companion, so the counts last for the process and are shared by every
         * instance; each key is a kind prefix plus the item's uuid.
         */
        private val settled = ConcurrentHashMap<String, Int>()

        // Clears the per-process replay counts.
        fun forget() { settled.clear() }
    }
}

// Copies the saved value, times and zone offsets into the live record and meta,
// and the saved manual title and text, if any, into notes.
@Throws(JSONException::class)
fun replayMeasurement(
    record: JSONObject, meta: JSONObject,
    saved: JSONObject, savedMeta: JSONObject, notes: JSONObject,
) {
    // Each get and getJSONObject call throws JSONException when its key is absent, so a saved
    // record missing single, start, end or any of the zone fields aborts the replay partway
    // through.
    record.getJSONObject("single").put("value", saved.getJSONObject("single").getJSONObject("value"))
    listOf("start", "end").forEach { record.put(it, saved.get(it)) }
    record.getJSONObject("single").put("at", saved.getJSONObject("single").get("at"))
    listOf("zone", "startOffset", "endOffset").forEach { meta.put(it, savedMeta.get(it)) }
    // When saved has no manual object, notes keeps whatever it already held; when one is present,
    // both title and text must exist as keys, though a JSON null value is accepted.
    saved.optJSONObject("manual")?.let { manual ->
        listOf("title", "text").forEach { notes.put(it, manual.get(it)) }
    }
}
