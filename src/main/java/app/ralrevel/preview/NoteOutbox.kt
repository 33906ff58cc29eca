/*
 * Keeps local note edits as pending overlay rows and turns them into numbered, hashed outbox
 * operations that are sent to a diary server under one enrolled writer. save writes the overlay
 * and calls prepare, which freezes it into canonical JSON bytes under the writer's next sequence
 * number. push and settle read prepared rows in seq order, recheck their hash and pass them to
 * send, which hands each server result to the owning sub-outbox or records it on the outbox and
 * overlay. ack then advances the acknowledged sequence, and reconcile removes overlays once the
 * accepted revision exists locally.
 */
package app.ralrevel.preview

import android.util.Base64
import java.io.IOException
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * transport and enrolledWriter may be null, but every path through http or writer fails in
 * checkNotNull without them. The four sub-outboxes are skipped when null, while sources is always
 * built from store.
 */
class NoteOutbox(
    private val store: NativeStore,
    private val transport: PreviewTransport? = null,
    private val enrolledWriter: String? = null,
    private val collectors: CollectorOutbox? = null,
    private val authors: AuthorOutbox? = null,
    private val personal: PersonalOutbox? = null,
) {
    /**
     * A prepared outbox row read back for sending: generation ties the server result to the
     * overlay version it was frozen from, and sha is the stored hash of bytes, checked before use.
     */
    private data class Pending(
        val seq: Long,
        val id: ByteArray,
        val generation: Long,
        val opId: String,
        val sha: String,
        val bytes: ByteArray,
    )

    private val sources = SourceOutbox(store)
    /**
     * These are getters, so checkNotNull runs on every use; save and prepare never touch them, so
     * edits can be stored without a transport.
     */
    private val http get() = checkNotNull(transport)
    private val writer get() = checkNotNull(enrolledWriter)

    // When set, the next server response is dropped after it arrives, simulating a lost reply.
    var loseNextResponse = false

    /**
     * Must succeed before push or settle sends anything, because it checks that local and server
     * state for this writer agree.
     */
    @Throws(JSONException::class)
    fun initialize() {
        // An existing writer row means enrollment already happened, so it is checked against the
        // server checkpoint instead of being created again.
        if (store.scalar("SELECT count(*) FROM writer") > 0) {
            store.query("SELECT epoch FROM writer").use { cursor ->
                check(cursor.moveToFirst())
                check(uuid(cursor.getBlob(0)) == writer)
            }
            val state = http.request("/diary/checkpoint/$writer")
            check(state.getString("writer") == writer && !state.getBoolean("retired"))
            // The server may only have consumed sequences the local outbox has handed out: with
            // next_seq 5, consumed 4 passes and consumed 5 fails.
            check(state.getString("consumed").toLong() < store.scalar("SELECT next_seq FROM writer")) {
                "Writer state is ahead of the durable local outbox"
            }
            // The server's acked value may be ahead of the local ack, but never behind it.
            check(state.getString("acked").toLong() >= store.scalar("SELECT ack FROM writer"))
            return
        }
        // First enrollment: only a writer the server reports as fully unused, with consumed and
        // acked both "0", is accepted.
        val state = http.request("/diary/checkpoint/$writer")
        check(state.getString("consumed") == "0" && state.getString("acked") == "0") {
            "Refuse reused writer enrollment"
        }
        store.transaction {
            // A single writer row starts with next_seq 1 and ack 0, so the first prepared
            // operation gets seq 1.
            store.insert("writer", "singleton,epoch,next_seq,ack", listOf(1, uuid(writer), 1, 0))
        }
    }

    /**
     * Only a new note with a chosen author time gets its day from chosen.start through DayWindows.
     * Edits of existing notes keep the screen day, and save ignores chosen for them.
     */
    fun saveAt(
        id: ByteArray?,
        screenDay: LocalDate,
        title: String?,
        text: String?,
        chosen: AuthorTime?,
        known: Instant,
        end: NoteEnd.Edit = NoteEnd.Edit.Untouched,
    ): ByteArray = save(
        id,
        if (id == null && chosen != null) DayWindows(store).dayOf(chosen.start, known) else screenDay,
        title,
        text,
        chosen = chosen,
        end = end,
    )

    /**
     * Runs as one store transaction, so the overlay row and any outbox operation prepared from it
     * are stored together. It returns the note id, which is new when id was null.
     */
    fun save(
        id: ByteArray?,
        day: LocalDate,
        title: String?,
        text: String?,
        expectedGeneration: Long? = null,
        expectedRev: Long? = null,
        chosen: AuthorTime? = null,
        end: NoteEnd.Edit = NoteEnd.Edit.Untouched,
    ): ByteArray = store.transaction {
        // A null id creates a new note from a random UUID.
        val noteId = id ?: uuid(UUID.randomUUID().toString())
        // A generation of 0 means no overlay row exists yet. Each save stores generation + 1, so
        // the first save writes 1.
        val generation = store.query("SELECT generation FROM overlay WHERE id=?", noteId).use {
            if (it.moveToFirst()) it.getLong(0) else 0L
        }
        // An editor that passes the generation it opened with fails with stale_editor if another
        // save has happened since.
        check(expectedGeneration == null || generation == expectedGeneration) { "stale_editor" }
        val updated = Instant.now()
        val rev = store.query("SELECT rev FROM entity WHERE id=?", noteId).use {
            if (it.moveToFirst()) it.getLong(0) else 0L
        }
        // expectedRev is only checked when no overlay exists. It must then equal the entity's
        // current rev, which is 0 for an unknown id.
        check(generation != 0L || expectedRev == null || rev == expectedRev) { "stale_editor" }
        // The zone falls back to the system default when the settings context has no "zone".
        val tz = SettingsStore(store).context().optString("zone", ZoneId.systemDefault().id)
        val anchors = NoteAnchors(store)
        // chosen is forwarded only for new notes; entry supplies the day, zone and start time used
        // below.
        val entry = anchors.retain(
            noteId,
            day,
            tz,
            updated,
            if (id == null) chosen else null,
        )
        val entryDay = entry.day
        val zone = entry.zone
        // Without new text, keep the pending overlay body; an existing note may also keep its stored body.
        val body = text?.toByteArray()
            ?: store.query("SELECT text FROM overlay WHERE id=?", noteId).use {
                if (it.moveToFirst() && !it.isNull(0)) it.getBlob(0) else null
            }
        // A new note, or an edit with no text and no overlay body, fails unless the note table
        // already has a body at the current revision.
        check(
            body != null ||
                id != null && store.scalar("SELECT count(*) FROM note WHERE id=? AND rev=?", id, rev) == 1L,
        ) { "body_required" }
        // Earlier end fields are reused only when end_set is 1; otherwise the end is stored as
        // unset.
        val prior = store.query("SELECT end_set,end_s,end_n FROM overlay WHERE id=?", noteId).use {
            if (it.moveToFirst() && it.getInt(0) == 1) Triple(1, if (it.isNull(1)) null else it.getLong(1), if (it.isNull(2)) null else it.getInt(2)) else Triple(0, null, null)
        }
        val (endSet, endS, endN) = when (end) {
            NoteEnd.Edit.Untouched -> prior
            is NoteEnd.Edit.Set -> Triple(1, end.at?.epochSecond, end.at?.nano)
        }
        // A newly set end is checked against the entry's start time, not against the save time.
        if (end is NoteEnd.Edit.Set) require(NoteEnd.valid(Instant.ofEpochSecond(entry.second, entry.nano.toLong()), end.at)) {
            "Конец должен быть позже начала"
        }
        // INSERT OR REPLACE rewrites the whole overlay row. Status goes back to pending, base_rev
        // becomes the current entity rev, and at_s/at_n hold the save time.
        store.exec(
            "INSERT OR REPLACE INTO overlay(id,generation,day,at_s,at_n,zone,title,text,base_rev,status,end_set,end_s,end_n)" +
                " VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)",
            noteId,
            generation + 1,
            entryDay,
            updated.epochSecond,
            updated.nano,
            zone,
            title?.toByteArray(),
            body,
            rev,
            "pending",
            endSet,
            endS,
            endN,
        )
        prepare(noteId)
        noteId
    }

    /**
     * Freezes a note's pending overlay into one outbox operation, reading the overlay, the stored
     * note at its current revision and its attachments.
     */
    private fun prepare(id: ByteArray) {
        // Nothing is frozen while freezing is disallowed or before a writer has been enrolled by
        // initialize.
        if (!store.freezeAllowed() || store.scalar("SELECT count(*) FROM writer") == 0L) return
        // A note has at most one prepared or accepted operation at a time. Later saves wait until
        // reconcile or resolve calls prepare again.
        if (
            store.scalar("SELECT count(*) FROM outbox WHERE id=? AND state IN ('prepared','accepted')", id) > 0L
        ) return
        store.query(
            "SELECT generation,day,at_s,at_n,zone,title,text,base_rev,status,end_set,end_s,end_n FROM overlay WHERE id=?",
            id,
        ).use { row ->
            if (!row.moveToFirst() || row.getString(8) != "pending") return
            val generation = row.getLong(0)
            // seq comes from next_seq and is advanced below in the same transaction. The opId is
            // "epoch:seq", so seq 7 gives "<epoch>:7".
            val seq = store.scalar("SELECT next_seq FROM writer")
            val epoch = store.query("SELECT epoch FROM writer").use {
                check(it.moveToFirst())
                uuid(it.getBlob(0))
            }
            var legacyKey: String? = null
            var legacyRevision: String? = null
            // Legacy fields come only from the note row at the entity's current revision; without
            // one both stay null.
            store.query(
                "SELECT n.legacy_key,n.legacy_revision FROM note n JOIN entity e" +
                    " ON e.id=n.id AND e.rev=n.rev WHERE n.id=?",
                id,
            ).use { legacy ->
                if (legacy.moveToFirst()) {
                    if (!legacy.isNull(0)) legacyKey = Base64.encodeToString(legacy.getBlob(0), Base64.NO_WRAP)
                    legacyRevision = if (legacy.isNull(1)) null else legacy.getLong(1).toString()
                }
            }
            // Photo ids come from the current revision's attachments in ordinal order, so the
            // array order is stable.
            val photos = JSONArray()
            store.query(
                "SELECT a.file FROM attachment a JOIN entity e ON e.id=a.id AND e.rev=a.rev WHERE a.id=? ORDER BY a.ordinal",
                id,
            ).use { while (it.moveToNext()) photos.put(uuid(it.getBlob(0))) }
            val anchors = NoteAnchors(store)
            // The overlay's stored day, zone and time are passed to anchors again, and the note's
            // day, time and zone are taken from the returned entry.
            val draftDay = LocalDate.parse(row.getString(1))
            val draftZone = row.getString(4)
            val draftTime = Instant.ofEpochSecond(row.getLong(2), row.getInt(3).toLong())
            val entry = anchors.retain(
                id,
                draftDay,
                draftZone,
                draftTime,
            )
            val text: String?
            val original: String?
            if (!row.isNull(6)) {
                text = String(row.getBlob(6))
                original = null
            } else {
                // No overlay text: reuse the stored note's text, or reference its original.
                val body = store.query("SELECT text,original FROM note WHERE id=? AND rev=?", id, row.getLong(7))
                body.use {
                    // If that revision's note row is missing, nothing is prepared and next_seq is
                    // not advanced.
                    if (!it.moveToFirst()) return
                    if (!it.isNull(0)) {
                        text = String(it.getBlob(0))
                        original = null
                    } else {
                        text = null
                        original = uuid(it.getBlob(1))
                    }
                }
            }
            // Second counts are written as strings and nanos as numbers. "updated" carries the
            // overlay's save time.
            val note = json(
                "type" to "note",
                "day" to entry.day,
                "at" to json("s" to entry.second.toString(), "n" to entry.nano),
                "zone" to entry.zone,
                "title" to if (row.isNull(5)) null else String(row.getBlob(5)),
                "text" to text,
                "original" to original,
                "photos" to photos,
                "legacyKey" to legacyKey,
                "legacyRevision" to legacyRevision,
                "updated" to json("s" to row.getLong(2).toString(), "n" to row.getInt(3)),
            )
            NoteEnd.put(
                note,
                row.getInt(9) == 1,
                if (row.isNull(10)) null else row.getLong(10),
                if (row.isNull(11)) null else row.getInt(11),
            )
            // seq and baseRev are sent as decimal strings, matching how the server's numeric
            // fields are read elsewhere in this class.
            val body = json(
                "seq" to seq.toString(),
                "opId" to "$epoch:$seq",
                "id" to uuid(id),
                "baseRev" to row.getLong(7).toString(),
                "action" to "put",
                "body" to json("inline" to note),
            )
            // The canonical bytes are frozen and hashed here. push and settle recheck this hash so
            // the exact stored bytes are sent.
            val bytes = body.canonical().toByteArray()
            store.insert(
                "outbox",
                "seq,id,generation,op_id,sha,bytes,state,result,error",
                listOf(seq, id, generation, "$epoch:$seq", sha(bytes), bytes, "prepared", null, null),
            )
            // Bumping next_seq in the same transaction as the insert keeps each seq used at most
            // once.
            store.exec("UPDATE writer SET next_seq=?", seq + 1)
        }
    }

    @Throws(JSONException::class)
    private fun validate(body: JSONObject, seq: Long, opId: String): JSONObject {
        check(body.getString("kind") == "pushResult" && body.getString("writer") == writer)
        check(body.getString("consumed").toLong() >= seq)
        val results = body.getJSONArray("results")
        check(results.length() == 1)
        val row = results.getJSONObject(0)
        check(row.getString("seq").toLong() == seq && row.getString("opId") == opId)
        return row
    }

    @Throws(HttpFault::class, IOException::class, JSONException::class)
    fun settle(): Int {
        initialize()
        val state = http.request("/diary/checkpoint/$writer")
        check(state.getString("writer") == writer && !state.getBoolean("retired"))
        // The checkpoint is read once, so operations added during the loop are not picked up.
        val consumed = state.getString("consumed").toLong()
        var count = 0
        while (true) {
            val operation = store.query(
                "SELECT seq,id,generation,op_id,sha,bytes FROM outbox" +
                    " WHERE state='prepared' AND seq<=? ORDER BY seq LIMIT 1",
                consumed,
            ).use { row ->
                if (!row.moveToFirst()) return@use null
                Pending(
                    row.getLong(0),
                    row.getBlob(1),
                    row.getLong(2),
                    row.getString(3),
                    row.getString(4),
                    row.getBlob(5),
                )
            } ?: break
            // The stored hash must still match the frozen bytes, and the JSON must carry the row's
            // own opId and seq.
            check(sha(operation.bytes) == operation.sha)
            val body = JSONObject(String(operation.bytes))
            check(body.getString("opId") == operation.opId && body.getString("seq").toLong() == operation.seq)
            // requestSha is taken over the re-canonicalized JSON, the form the retire request and
            // a retired result are compared against.
            send(operation, body, sha(body.canonical().toByteArray()))
            count += 1
        }
        ack()
        return count
    }

    /**
     * First freezes every pending note overlay, then runs up to 32 rounds. Each round lets the
     * sub-outboxes prepare and sends the lowest prepared seq. When nothing is prepared,
     * return@repeat ends only that round, so later rounds still call prepare.
     */
    fun push() {
        initialize()
        store.transaction {
            store.query("SELECT id FROM overlay WHERE status='pending'").use { rows ->
                val ids = mutableListOf<ByteArray>()
                while (rows.moveToNext()) ids += rows.getBlob(0)
                ids.forEach(::prepare)
            }
        }
        repeat(32) {
            store.transaction {
                personal?.prepare()
                authors?.prepare()
                collectors?.prepare()
                sources.prepare()
            }
            val operation = store.query(
                "SELECT seq,id,generation,op_id,sha,bytes FROM outbox WHERE state='prepared' ORDER BY seq LIMIT 1",
            ).use { row ->
                if (!row.moveToFirst()) return@use null
                Pending(
                    row.getLong(0),
                    row.getBlob(1),
                    row.getLong(2),
                    row.getString(3),
                    row.getString(4),
                    row.getBlob(5),
                )
            } ?: return@repeat
            check(sha(operation.bytes) == operation.sha)
            val body = JSONObject(String(operation.bytes))
            check(body.getString("opId") == operation.opId && body.getString("seq").toLong() == operation.seq)
            val requestSha = sha(body.canonical().toByteArray())
            // Only operations whose JSON has a "body" key are checked for a waiting day review.
            val collectorOperation = body.has("body")
            // Mark a waiting day review as uploading while this operation is in flight.
            val started = collectorOperation &&
                store.scalar(
                    "SELECT count(*) FROM assistant_request WHERE message=? AND purpose='DAY_REVIEW' AND received_ms IS NULL",
                    operation.id,
                ) > 0
            // upload_ms is committed in its own transaction before the network calls and cleared
            // in finally, whether send returns or throws.
            if (started) store.transaction {
                store.exec(
                    "UPDATE assistant_request SET upload_ms=? WHERE message=? AND received_ms IS NULL",
                    System.currentTimeMillis(),
                    operation.id,
                )
            }
            try {
                // The metric, whole-record and author uploads run before send. If any of them
                // throws, the operation stays prepared and push ends without calling ack.
                MetricTransport(store, http).upload(body)
                WholeRecordTransport(store, http).upload(body)
                authors?.upload(operation.seq, http)
                send(operation, body, requestSha)
            } finally {
                if (started) store.transaction {
                    store.exec(
                        "UPDATE assistant_request SET upload_ms=NULL WHERE message=? AND received_ms IS NULL",
                        operation.id,
                    )
                }
            }
        }
        ack()
    }

    @Throws(HttpFault::class, IOException::class, JSONException::class)
    private fun send(operation: Pending, body: JSONObject, requestSha: String) {
        val status = try {
            http.pushFrozen(writer, store.scalar("SELECT ack FROM writer"), operation.bytes)
        } catch (error: HttpFault) {
            if (!definitiveRefusal(error.status, error.code)) throw error
            http.request(
                "/diary/retire",
                json(
                    "kind" to "retire",
                    "writer" to writer,
                    "seq" to operation.seq.toString(),
                    "opId" to operation.opId,
                    "requestSha" to requestSha,
                    "reason" to "invalid",
                ),
            )
        }
        // A reply that has already arrived is discarded, so the operation stays prepared and
        // settle can later send it again.
        if (loseNextResponse) {
            loseNextResponse = false
            throw IOException("intentional_lost_response")
        }
        val result = validate(status, operation.seq, operation.opId)
        val outcome = result.getString("status")
        check(outcome in setOf("applied", "noop", "conflict", "retired", "batch"))
        if (outcome == "retired") check(result.getString("requestSha") == requestSha)
        // The first owner of this seq among personal, sources, authors and collectors records the
        // result itself, and the note handling below is skipped.
        personal?.takeIf { it.owns(operation.seq) }?.let { outbox ->
            store.transaction { outbox.result(operation.seq, result) }
            ack()
            return
        }
        if (sources.owns(operation.seq)) {
            store.transaction { sources.result(operation.seq, result) }
            ack()
            return
        }
        authors?.takeIf { it.owns(operation.seq) }?.let { outbox ->
            store.transaction { outbox.result(operation.seq, result) }
            ack()
            return
        }
        collectors?.takeIf { it.owns(operation.seq) }?.let { outbox ->
            store.transaction { outbox.result(operation.seq, result) }
            ack()
            return
        }
        if (outcome == "retired") {
            check(result.getString("requestSha") == requestSha)
        } else {
            check(result.getString("id") == uuid(operation.id))
            check(result.getString("rev").toLong() >= 0)
        }
        store.transaction {
            // applied and noop become accepted. conflict, retired and batch are stored under their
            // own names, and retired also gets error "invalid".
            val resultState = if (outcome in setOf("applied", "noop")) "accepted" else outcome
            store.exec(
                "UPDATE outbox SET state=?,result=?,error=? WHERE seq=?",
                resultState,
                result.canonical().toByteArray(),
                if (outcome == "retired") "invalid" else null,
                operation.seq,
            )
            // The overlay is marked only if its generation still matches, so a newer save made
            // while the operation was in flight stays pending.
            if (outcome in setOf("conflict", "retired")) {
                store.exec(
                    "UPDATE overlay SET status=? WHERE id=? AND generation=?",
                    outcome,
                    operation.id,
                    operation.generation,
                )
            }
        }
        ack()
    }

    // Advances the acknowledged sequence over the contiguous run of settled outbox entries.
    @Throws(JSONException::class)
    fun ack() {
        // The run stops at the first gap or prepared row. With ack 3 and rows 4 accepted, 5
        // conflict, 6 prepared and 7 accepted, through becomes 5.
        var through = store.scalar("SELECT ack FROM writer")
        store.query("SELECT seq,state FROM outbox WHERE seq>? ORDER BY seq", through).use { rows ->
            while (rows.moveToNext() && rows.getLong(0) == through + 1 && rows.getString(1) != "prepared") {
                through += 1
            }
        }
        // When nothing advanced, no request is made.
        if (through == store.scalar("SELECT ack FROM writer")) return
        // An empty push only reports ackThrough. The server must echo exactly that value and
        // return no results before the local ack is stored.
        val state = http.request(
            "/diary/push",
            json(
                "kind" to "push",
                "writer" to writer,
                "ackThrough" to through.toString(),
                "operations" to JSONArray(),
            ),
        )
        check(
            state.getString("writer") == writer &&
                state.getString("acked").toLong() == through &&
                state.getJSONArray("results").length() == 0,
        )
        store.transaction { store.exec("UPDATE writer SET ack=?", through) }
    }

    /**
     * Handles only accepted note operations that no sub-outbox table claims. The sub-outboxes then
     * reconcile inside the same transaction.
     */
    fun reconcile() = store.transaction {
        store.query(
            "SELECT seq,id,generation,result FROM outbox WHERE state='accepted'" +
                " AND NOT EXISTS(SELECT 1 FROM personal_intent p WHERE p.seq=outbox.seq)" +
                " AND NOT EXISTS(SELECT 1 FROM source_ref r WHERE r.seq=outbox.seq)" +
                " AND NOT EXISTS(SELECT 1 FROM collector_ref r WHERE r.seq=outbox.seq)" +
                " AND NOT EXISTS(SELECT 1 FROM author_ref r WHERE r.seq=outbox.seq) ORDER BY seq",
        ).use { rows ->
            while (rows.moveToNext()) {
                val seq = rows.getLong(0)
                val id = rows.getBlob(1)
                val generation = rows.getLong(2)
                val resultRev = JSONObject(String(rows.getBlob(3))).getString("rev").toLong()
                val entityRev = store.query("SELECT rev FROM entity WHERE id=?", id).use {
                    if (it.moveToFirst()) it.getLong(0) else 0L
                }
                // Wait until the accepted revision has arrived locally.
                if (entityRev < resultRev) continue
                // Only the generation that was sent is deleted. A newer pending generation is
                // rebased onto the revision that has arrived and stays as the note's edit.
                store.exec("DELETE FROM overlay WHERE id=? AND generation=?", id, generation)
                store.exec(
                    "UPDATE overlay SET base_rev=? WHERE id=? AND generation>? AND status='pending'",
                    entityRev,
                    id,
                    generation,
                )
                // The operation must be marked done before prepare runs, since prepare skips notes
                // that still have an accepted operation.
                store.exec("UPDATE outbox SET state='done' WHERE seq=?", seq)
                prepare(id)
            }
        }
        personal?.reconcile()
        collectors?.reconcile()
        authors?.reconcile()
        sources.reconcile()
    }

    /**
     * Works only on an overlay at the given generation whose status is conflict or retired.
     * Otherwise it fails with stale_resolution, as it does when expectedRev no longer matches the
     * entity.
     */
    fun resolve(id: ByteArray, generation: Long, keepLocal: Boolean, expectedRev: Long? = null) =
        store.transaction {
            check(
                store.scalar(
                    "SELECT count(*) FROM overlay WHERE id=? AND generation=?" +
                        " AND status IN ('conflict','retired')",
                    id,
                    generation,
                ) == 1L,
            ) { "stale_resolution" }
            val rev = store.query("SELECT rev FROM entity WHERE id=?", id).use {
                if (it.moveToFirst()) it.getLong(0) else 0L
            }
            check(expectedRev == null || rev == expectedRev) { "stale_resolution" }
            // Discarding deletes the local edit. Keeping it bumps the generation, rebases it onto
            // the current entity rev, sets it pending and prepares a new operation.
            if (!keepLocal) store.exec("DELETE FROM overlay WHERE id=? AND generation=?", id, generation)
            else {
                store.exec("UPDATE overlay SET generation=generation+1,base_rev=?,status='pending' WHERE id=?", rev, id)
                prepare(id)
            }
        }

    companion object {
        /**
         * Returns base_rev only for an overlay with no text of its own, whose body therefore comes
         * from the stored note at that revision. Otherwise it returns null.
         */
        fun bodyRevision(store: NativeStore, id: ByteArray): Long? = store.query(
            "SELECT base_rev FROM overlay WHERE id=? AND text IS NULL",
            id,
        ).use { if (it.moveToFirst()) it.getLong(0) else null }
    }
}
