/*
 * Moves pending personal intents into a sequenced outbox, feeds server receipts back into those
 * intents, and marks them done once the acknowledged revisions are present locally. prepare takes
 * pending rows in generation order and resolves their dependencies to base revisions. Per-kind
 * stores then freeze and may rebase each body, and prepare writes a canonical JSON row, the
 * intent's prepared status and the writer's next sequence. result maps a receipt onto the outbox
 * and intent rows. reconcile promotes acknowledged intents, releases their payloads and calls
 * prepare again, so all three share the personal_intent, outbox, writer and assistant_request
 * tables.
 */
package app.ralrevel.preview

import android.database.Cursor
import org.json.JSONObject

/** Turns dependency-satisfied pending intents into outbox upload rows. */
class PersonalOutbox(private val personal: PersonalStore) {
    /**
     * Every query and update in this class goes through this one store.
     */
    private val store = personal.s

    /**
     * Returns the revision that a finished dependency produced, or null while that dependency is
     * not done. profile selects result_profile instead of result_rev. If no intent has that
     * generation, check throws IllegalStateException instead of returning null.
     */
    private fun dependency(gen: Long?, profile: Boolean): Long? =
        gen?.let {
            store.query(
                "SELECT status,result_rev,result_profile FROM personal_intent WHERE generation=?",
                it
            ).use { c ->
                check(c.moveToFirst())
                // A status other than "done" yields null, and callers use that null to skip the
                // intent for this pass.
                if (c.getString(0) != "done") null else c.getLong(if (profile) 2 else 1)
            }
        }

    /**
     * Freezes dependency-ready pending intents into the outbox while fewer than 16 operations are in
     * flight; behind a lone day-review head only the next message may be frozen.
     */
    fun prepare() {
        // Nothing is frozen unless freezing is allowed and a writer row exists; the code below
        // reads next_seq, epoch and ack from that row.
        if (!store.freezeAllowed() || store.scalar("SELECT count(*) FROM writer") == 0L) return
        // True while a day-review request is waiting for sync and has no receipt. In that case
        // windowCount stops counting accepted operations that are already covered by the ack.
        val review = store.scalar(
            "SELECT count(*) FROM assistant_request WHERE purpose='DAY_REVIEW' AND status='waiting_sync' AND received_ms IS NULL"
        ) > 0
        // Each pass freezes at most one intent. The loop ends when the window reaches 16 or when
        // no pending intent can be frozen.
        outer@ while (windowCount(review, this) < 16) {
            val heads = store.scalar(
                "SELECT count(*) FROM personal_intent WHERE status IN ('prepared','accepted')"
            )
            // resolving means the only in-flight intent is a dayReview. Example: heads=1 and 0
            // non-dayReview heads gives resolving; heads=2, or a single message head, returns at
            // the next check.
            val resolving = heads == 1L && store.scalar(
                "SELECT count(*) FROM personal_intent WHERE status IN ('prepared','accepted') AND kind<>'dayReview'"
            ) == 0L
            // Any in-flight intent other than a lone day review stops freezing for now.
            if (heads > 0 && !resolving) return
            // Reads up to 32 pending intents, oldest generation first. Each row is positional: 0
            // generation, 1 id, 2 kind, 3 base_rev, 4 dependency, 5 profile_base, 6
            // profile_dependency, 7 action.
            var rows = store.query(
                "SELECT generation,id,kind,base_rev,dependency,profile_base,profile_dependency,action FROM personal_intent WHERE status='pending' ORDER BY generation LIMIT 32"
            ).use { c -> buildList { while (c.moveToNext()) add(listOf(c.getLong(0), c.getBlob(1), c.getString(2), c.getLong(3), if (c.isNull(4)) null else c.getLong(4), c.getLong(5), if (c.isNull(6)) null else c.getLong(6), c.getString(7))) } }
            // While resolving, freezing continues only if the oldest pending intent is a message.
            if (rows.isEmpty() || resolving && rows.first()[2] != "message") return
            // Behind a lone day-review head only the next intent, a message, may be frozen.
            if (resolving) rows = rows.take(1)
            for (row in rows) {
                val gen = row[0] as Long
                val id = row[1] as ByteArray
                val kind = row[2] as String
                // base1 and base2 are dependency generations, not revisions; dependency() turns
                // them into revisions.
                val base1 = row[4] as Long?
                val base2 = row[6] as Long?
                // An intent whose dependency ended in a terminal state is blocked.
                if (listOfNotNull(base1, base2).any {
                        store.scalar(
                            "SELECT count(*) FROM personal_intent WHERE generation=? AND status IN ('conflict','retired','blocked','superseded')",
                            it
                        ) > 0
                    }
                ) {
                    // Because 'blocked' is itself in the terminal list, intents that depend on
                    // this generation become blocked on later passes.
                    store.exec(
                        "UPDATE personal_intent SET status='blocked' WHERE generation=?",
                        gen
                    )
                    continue
                }
                // A dependency that is not done skips to the next pending row. A done dependency's
                // result_rev replaces base_rev.
                val waiting = if (base1 != null) dependency(base1, false) ?: continue else null
                val baseRev = waiting ?: row[3] as Long
                // Each kind-specific freeze returns a value whose first is a possibly rebased
                // revision and whose second is the body. A null result means the intent is not
                // ready and is skipped.
                val boundary = if (kind == "boundary") {
                    DayWindowStore(
                        store
                    ).freeze(baseRev, gen, id) ?: continue
                } else {
                    null
                }
                // Only one kind matches per intent, so each ?: chain ends in that kind's rebased
                // revision or in baseRev.
                val review = if (kind == "dayReview") {
                    ReviewStore(
                        store
                    ).forFreeze(boundary?.first ?: baseRev, gen, id) ?: continue
                } else {
                    null
                }
                val settings = if (kind == "settings") {
                    SettingsStore(
                        store
                    ).forFreeze(review?.first ?: boundary?.first ?: baseRev, gen) ?: continue
                } else {
                    null
                }
                val clarification = if (kind == "reportClarification") {
                    ClarificationStore(
                        store
                    ).forFreeze(settings?.first ?: review?.first ?: boundary?.first ?: baseRev, gen, id) ?: continue
                } else {
                    null
                }
                // Review, settings and clarification freezes may rebase the base revision.
                val settingsBase = clarification?.first ?: settings?.first
                    ?: review?.first ?: baseRev
                // The profile revision comes from a finished profile dependency's result_profile,
                // or from the profile_base column when there is no such dependency.
                val profile = if (base2 != null) dependency(base2, true) ?: continue else row[5] as Long
                // Only profile intents that have a profile dependency send the profile revision as
                // baseRev.
                val profileBase = if (kind == "profile" && base2 != null) profile else settingsBase
                // opId joins the writer epoch, as a UUID, with the sequence, giving the form
                // "<epoch-uuid>:42".
                val op = store.scalar("SELECT next_seq FROM writer")
                val opId = "${store.query("SELECT epoch FROM writer").use { it.moveToFirst(); it.getBlob(0).uuid() }}:$op"
                val memory = if (kind == "memoryNote") {
                    MemoryStore(
                        store
                    ).forFreeze(settingsBase, profile, gen, id) ?: continue
                } else {
                    null
                }
                // Memory notes carry both the note and its links record, each with its own base
                // revision. manual_ kinds carry a measurement record. Every other kind sends one
                // generic record.
                val payload = if (memory != null) {
                    json(
                        "seq" to op.toString(),
                        "opId" to opId,
                        "memory" to json(
                            "id" to id.uuid(),
                            "baseRev" to settingsBase.toString(),
                            "action" to memory.action,
                            "body" to WholeRecordTransport(store).prepare(memory.body),
                            "linksId" to memory.linksId,
                            "linksBaseRev" to profile.toString(),
                            "links" to WholeRecordTransport(store).prepare(memory.links)
                        )
                    )
                } else if (kind.startsWith("manual_")) {
                    val rev = store.scalar(
                        "SELECT metric_rev FROM personal_metric_ref WHERE generation=?",
                        gen
                    )
                    // The measurement revision named by personal_metric_ref is read, then extended
                    // with baseRev, action and the manual text before it is nested.
                    val meta = MeasurementReader(personal).revision(id, rev, true)
                    val record = meta.record
                    record.put("meta", 0)
                    record.put("baseRev", settingsBase.toString()); record.put("action", row[7])
                    record.put(
                        "manual", personal.native.measurementText(id, rev, true)
                    )
                    json(
                        "seq" to op.toString(),
                        "opId" to opId,
                        "manual" to
                            json(
                                "meta" to meta.meta,
                                "record" to record,
                                "profileId" to PersonalStore.PROFILE_ID,
                                "profileBaseRev" to profile.toString()
                            )
                    )
                } else {
                    // Only one of clarification, settings, review or boundary can be set for a
                    // kind, so at most one of them replaces the native read.
                    var body = clarification?.second ?: personal.native.read(
                        id,
                        gen,
                        kind,
                        true
                    )
                    if (settings != null) body = settings.second
                    if (review != null) body = review.second
                    if (boundary != null) body = boundary.second
                    // Starts from the profile at profileBase, or an empty profile when that is 0,
                    // and overwrites only fields whose mask bit is set. Example: mask=5 (binary
                    // 101) copies the fields at index 0 and 2 from body.
                    if (kind == "profile") {
                        val mask = store.scalar(
                            "SELECT mask FROM personal_profile_patch WHERE generation=?",
                            gen
                        )
                        val merged = if (profileBase == 0L) {
                            PersonalStore.emptyProfile()
                        } else {
                            personal.native.read(
                                id, profileBase, "profile"
                            )
                        }
                        ProfilePatches.fields.forEachIndexed { i, f ->
                            if (mask and (1L shl i) != 0L) merged.put(
                                f, body[f]
                            )
                        }; body = merged
                    }
                    json(
                        "seq" to op.toString(),
                        "opId" to opId,
                        "id" to id.uuid(),
                        "baseRev" to profileBase.toString(),
                        "action" to row[7],
                        "body" to WholeRecordTransport(store).prepare(body)
                    )
                }
                // The exact bytes that are stored are also hashed, so sha always matches the
                // stored payload.
                val text = canonical(payload).toByteArray()
                // The outbox row, the intent's prepared status and the next_seq advance are
                // written only after every freeze above has succeeded, so a skipped intent
                // consumes no sequence.
                store.insert(
                    "outbox",
                    "seq,id,generation,op_id,sha,bytes,state,result,error",
                    listOf(op, id, gen, opId, sha(text), text, "prepared", null, null)
                )
                store.exec(
                    "UPDATE personal_intent SET status='prepared',seq=? WHERE generation=?",
                    op,
                    gen
                )
                store.exec("UPDATE writer SET next_seq=?", op + 1)
                // Message operations are bound to their sequence and opId for assistant timing.
                if (kind == "message") store.assistantTimings.bindOperation(id.uuid(), op, opId)
                // The follow-up delete runs only after the note's own operation is already in the
                // outbox.
                if (memory?.followUpDelete == true) {
                    MemoryStore(
                        store
                    ).followUpDelete(gen, id, memory.body, memory.links)
                }
                // One intent per pass; the window is checked again before the next.
                continue@outer
            }
            // Reached when every fetched row was skipped or blocked; returning here avoids
            // re-reading the same rows forever.
            return
        }
    }

    /**
     * With r set, accepted operations at or below the ack are not counted, so acknowledged but
     * unreconciled rows do not fill the window. p is always this.
     */
    private fun windowCount(r: Boolean, p: PersonalOutbox): Long = if (r) p.store.scalar("SELECT count(*) FROM outbox WHERE state='prepared' OR (state='accepted' AND seq>(SELECT ack FROM writer))") else p.store.scalar(
        "SELECT count(*) FROM outbox WHERE state IN ('prepared','accepted')"
    )

    /**
     * True when some personal intent holds this sequence.
     */
    fun owns(seq: Long): Boolean = store.scalar("SELECT count(*) FROM personal_intent WHERE seq=?", seq) > 0

    /** Records the server receipt for [seq] and updates the intent from it. */
    fun result(seq: Long, r: JSONObject) {
        val status = r.getString("status")
        val terminal = status in setOf("applied", "noop")
        // "applied" and "noop" become "accepted"; any other status, such as "conflict", is stored
        // as-is in both tables, and prepare treats the terminal ones as blocking for dependents.
        val state = if (terminal) "accepted" else status
        val text = canonical(r).toByteArray()
        // Only a "retired" receipt records the error "invalid".
        store.exec(
            "UPDATE outbox SET state=?,result=?,error=? WHERE seq=?",
            state,
            text,
            if (status == "retired") "invalid" else null,
            seq
        )
        // A retired receipt clears both revisions. Otherwise getString throws if "rev" is absent.
        store.exec(
            "UPDATE personal_intent SET status=?,result_rev=?,result_profile=? WHERE seq=?",
            state,
            if (status ==
                "retired"
            ) {
                null
            } else {
                r.getString("rev").toLong()
            },
            if (status ==
                "retired"
            ) {
                null
            } else {
                // result_profile prefers linksRev, then profileRev, then rev. Example:
                // {"rev":"7","profileRev":"9"} stores 9.
                r.optString("linksRev", r.optString("profileRev", r.getString("rev"))).toLong()
            },
            seq
        )
        if (terminal) {
            // coalesce keeps the first receipt time if one is already recorded.
            store.exec("UPDATE assistant_request SET received_ms=coalesce(received_ms,?) WHERE purpose='DAY_REVIEW' AND message=(SELECT id FROM personal_intent WHERE seq=?)", System.currentTimeMillis(), seq)
            store.query(
                "SELECT id,kind FROM personal_intent WHERE seq=?",
                seq
            ).use { intent ->
                if (intent.moveToFirst() && intent.getString(1) == "message") {
                    val message = intent.getBlob(0).uuid()
                    // Timings are notified only when the receipt's id equals this message's UUID.
                    if (r.optString(
                            "id"
                        ) == message
                    ) {
                        store.assistantTimings.onMessageReceiptAccepted(message, seq, r.optString("opId"))
                    }
                }
            }
        } else {
            // Any non-terminal receipt fails a waiting day-review request tied to this message.
            store.exec("UPDATE assistant_request SET status='failed',error='review_upload_rejected',upload_ms=NULL,updated_ms=? WHERE purpose='DAY_REVIEW' AND status='waiting_sync' AND message=(SELECT id FROM personal_intent WHERE seq=?)", System.currentTimeMillis(), seq)
        }
        if (status == "retired") MemoryStore(
            store
        ).recoverRetired(seq)
    }

    /**
     * Marks acknowledged intents done once the local entity revisions have reached the revisions
     * in their receipts, then refills the outbox.
     */
    fun reconcile() {
        // Selects intents that are accepted and covered by the writer's ack. Row indices: 0
        // generation, 1 id, 2 kind, 3 seq, 4 result_rev, 5 result_profile.
        val rows = store.query(
            "SELECT generation,id,kind,seq,result_rev,result_profile FROM personal_intent WHERE status='accepted' AND seq<=(SELECT ack FROM writer) ORDER BY generation"
        ).use { c -> buildList { while (c.moveToNext()) add(listOf(c.getLong(0), c.getBlob(1), c.getString(2), c.getLong(3), c.getLong(4), c.getLong(5))) } }
        for (row in rows) {
            val generation = row[0] as Long; val id = row[1] as ByteArray; val kind = row[2] as String
            val seq = row[3] as Long
            // A missing entity counts as revision 0, so the intent keeps waiting.
            val rev = store.query("SELECT rev FROM entity WHERE id=?", id).use { if (it.moveToFirst()) it.getLong(0) else 0L }
            val profile = store.query(
                "SELECT rev FROM entity WHERE id=?",
                PersonalStore.PROFILE_ID.uuid()
            ).use { if (it.moveToFirst()) it.getLong(0) else 0L }
            val links = if (kind == "memoryNote") {
                store.query("SELECT rev FROM entity WHERE id=?", MemoryStore.intentLinks(store, generation)).use { if (it.moveToFirst()) it.getLong(0) else 0L }
            } else {
                0L
            }
            // For memory notes result_profile holds the links revision, and the note waits until
            // its links entity reaches that revision.
            if (kind == "memoryNote" && links < (row[5] as Long)) {
                continue
            }
            // Example: result_rev 12 with local rev 11 leaves the intent accepted, and it is
            // checked again on the next call.
            if (rev >= (row[4] as Long)) {
                // manual_WEIGHT also waits for the profile entity to reach its result_profile.
                if (kind == "manual_WEIGHT" && profile < (row[5] as Long)) {
                    continue
                }
                store.exec("UPDATE personal_intent SET status='done' WHERE generation=?", generation)
                if (kind == "memoryNote") MemorySearchIndex(store).refresh(id)
                // Marks the matching collector item synced, with the revision that was observed.
                if (kind.startsWith("manual_")) store.exec(
                    "UPDATE collector_item SET status='synced',base_rev=? WHERE id=? AND generation=(SELECT metric_rev FROM personal_metric_ref WHERE generation=?)",
                    rev,
                    id,
                    generation
                )
                // The payload is read before the state changes so its transported parts can be
                // released.
                val old = store.query("SELECT bytes FROM outbox WHERE seq=?", seq).use { it.moveToFirst(); JSONObject(String(it.getBlob(0))) }
                store.exec("UPDATE outbox SET state='done' WHERE seq=?", seq)
                WholeRecordTransport(store).release(old)
            }
        }
        // Completed intents may unblock dependents and free window slots, so freezing is retried
        // here.
        prepare()
    }
}
