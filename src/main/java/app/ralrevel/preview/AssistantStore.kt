/*
 * Stores assistant requests in a local SQL table next to the user message each one answers, and
 * moves them through a status lifecycle. Submitting validates the text, checks that no request is
 * active, writes a USER message as a pending personal intent and then adds a waiting_sync request
 * row, all in one transaction. Later status changes go through move, which only writes when the
 * current status is one the caller allows. Every single-row read goes through row. reviewAnalysis
 * picks the newest day-review source, either a synced message or a pending draft.
 */
package app.ralrevel.preview

import java.time.LocalDate
import java.util.UUID
import org.json.JSONObject

/**
 * All reads and writes go through the NativeStore s, including its transactions and assistant
 * timings.
 */
class AssistantStore(val s: NativeStore) {
    companion object {
        const val MAX_CHARS = 4000

        /**
         * active() repeats these same statuses inside its SQL, so editing this set does not change
         * that query.
         */
        val ACTIVE = setOf("waiting_sync", "sending", "running", "cancelling")
        val RETRYABLE = setOf("retryable", "error", "interrupted")

        /**
         * Length is checked after trimming: "  hi  " passes as 2 characters, while whitespace-only
         * text and 4001 non-blank characters both fail.
         */
        fun valid(text: String): Boolean =
            text.trim().isNotEmpty() && text.trim().length <= MAX_CHARS
    }

    /**
     * LIMIT 1 is appended after the caller's clause, so callers can put an ORDER BY inside where.
     * The columns are read by position, so the SELECT list must keep the order of the
     * AssistantLocal constructor.
     */
    private fun row(where: String, vararg args: Any?): AssistantLocal? =
        s.query(
            "SELECT id,message,purpose,day,text_sha,status,error,reply,process,retry,created_ms,updated_ms,upload_ms,received_ms,collecting_ms,provider_sent_ms FROM assistant_request WHERE $where LIMIT 1",
            *args,
        ).use {
            if (!it.moveToFirst()) return@use null
            // message and reply are stored as UUID blobs and turned back into strings, retry is
            // stored as an integer flag, and columns 6, 7 and 12–15 may be null.
            AssistantLocal(
                it.getString(0),
                uuid(it.getBlob(1)),
                it.getString(2),
                it.getString(3),
                it.getString(4),
                it.getString(5),
                if (it.isNull(6)) null else it.getString(6),
                if (it.isNull(7)) null else uuid(it.getBlob(7)),
                it.getString(8),
                it.getInt(9) != 0,
                it.getLong(10),
                it.getLong(11),
                if (it.isNull(12)) null else it.getLong(12),
                if (it.isNull(13)) null else it.getLong(13),
                if (it.isNull(14)) null else it.getLong(14),
                if (it.isNull(15)) null else it.getLong(15),
            )
        }

    /**
     * Records when the server began collecting and when the provider was sent the request, keeping
     * the first value of each.
     */
    fun rememberProgress(id: String, result: JSONObject) {
        val progress = result.optJSONObject("progress") ?: return
        // A missing or zero collectingMs makes the whole update a no-op, even if providerSentMs is
        // present.
        val collecting = progress.optLong("collectingMs").takeIf { it > 0L } ?: return
        val provider = progress.optLong("providerSentMs").takeIf { it > 0L }
        val local = get(id) ?: return
        // Skips the transaction when nothing can change. For example, if collecting is stored as
        // 100, provider is null, and the result has collecting 120 and provider 300, the update
        // runs: coalesce keeps 100 and stores 300.
        if (local.collectingMs != null && (provider == null || local.providerSentMs != null)) return
        s.transaction {
            s.exec(
                "UPDATE assistant_request SET collecting_ms=coalesce(collecting_ms,?),provider_sent_ms=coalesce(provider_sent_ms,?) WHERE id=?",
                collecting,
                provider,
                id,
            )
        }
    }

    fun get(id: String): AssistantLocal? = row("id=?", id)
    /**
     * The message column holds UUID bytes, so the string is converted before matching.
     */
    fun byMessage(message: String): AssistantLocal? = row("message=?", uuid(message))

    fun active(): AssistantLocal? = row(
        "status IN ('waiting_sync','sending','running','cancelling') ORDER BY created_ms DESC",
    )

    /**
     * 1=1 fills the WHERE that row always adds, so the newest row of any status is returned.
     */
    fun latest(): AssistantLocal? = row("1=1 ORDER BY created_ms DESC")

    /**
     * True once the message exists as a synced entity of kind message.
     */
    fun canonical(message: String): Boolean =
        s.scalar("SELECT count(*) FROM entity WHERE id=? AND kind='message'", uuid(message)) > 0L

    /**
     * Returns up to 16 requests, oldest first. Unlike active(), this excludes cancelling. Ids are
     * collected first and each is fetched again through get, which drops any row removed in
     * between.
     */
    fun unfinished(): List<AssistantLocal> =
        s.query(
            "SELECT id FROM assistant_request WHERE status IN ('waiting_sync','sending','running') ORDER BY created_ms LIMIT 16",
        ).use { c -> buildList { while (c.moveToNext()) add(c.getString(0)) } }
            .mapNotNull(::get)

    /**
     * Includes interrupted requests whose cancel was never confirmed, as marked by that error
     * code.
     */
    fun pendingCancellations(): List<String> =
        s.query(
            "SELECT id FROM assistant_request WHERE status='cancelling' OR (status='interrupted' AND error=?)",
            "cancel_unconfirmed",
        ).use { c -> buildList { while (c.moveToNext()) add(c.getString(0)) } }

    /**
     * Only a live, non-deleted assistant message at its current entity revision counts, and the
     * newest one is returned.
     */
    fun replyFor(message: String): String? =
        s.query(
            "SELECT m.id FROM conversation_message m JOIN entity e ON e.id=m.id AND e.rev=m.rev WHERE m.reply_to=? AND m.author='ASSISTANT' AND NOT e.deleted ORDER BY m.created_ms DESC LIMIT 1",
            uuid(message),
        ).use { c -> if (c.moveToFirst()) uuid(c.getBlob(0)) else null }

    /**
     * Marks a request completed once an assistant reply to its message exists. This covers failed
     * and interrupted requests too, not only in-flight ones.
     */
    fun adoptReplies() {
        val pairs = s.query(
            "SELECT r.id,(SELECT m.id FROM conversation_message m JOIN entity e ON e.id=m.id AND e.rev=m.rev WHERE m.reply_to=r.message AND m.author='ASSISTANT' AND NOT e.deleted LIMIT 1) FROM assistant_request r WHERE r.status IN ('sending','running','cancelling','interrupted','error')",
        ).use { c ->
            buildList {
                while (c.moveToNext()) {
                    // Requests without a reply are left out. The subquery has no ORDER BY, so with
                    // several replies any one of them may be chosen.
                    if (!c.isNull(1)) add(c.getString(0) to uuid(c.getBlob(1)))
                }
            }
        }
        // Each move checks the status again in its own transaction, so a request that changed
        // after the query above is left as it is.
        pairs.forEach { (id, reply) ->
            move(
                id,
                setOf("sending", "running", "cancelling", "interrupted", "error"),
                "completed",
                reply = reply,
            )
        }
    }

    /**
     * The default clickElapsedMs is taken from the store's assistant timings when the call is
     * made.
     */
    fun submitChat(day: String, text: String, process: String, now: Long = System.currentTimeMillis(), clickElapsedMs: Long = s.assistantTimings.currentOrCaptureClick()): AssistantLocal =
        s.transaction {
            // The validity and busy checks run inside the transaction, so two submissions cannot
            // both pass the check and both insert.
            require(valid(text)) { "assistant_text" }
            check(active() == null) { "assistant_busy" }
            insert(day, text.trim(), "CHAT", process, now, clickElapsedMs)
        }

    fun submitReview(expected: ReviewEditor, body: JSONObject, process: String, now: Long = System.currentTimeMillis(), clickElapsedMs: Long = s.assistantTimings.currentOrCaptureClick()): AssistantLocal =
        s.transaction {
            // A missing draft becomes empty text, which valid rejects.
            val text = body.nullable("draft").orEmpty()
            require(valid(text)) { "assistant_text" }
            check(active() == null) { "assistant_busy" }
            // The review is saved before the message is inserted, inside the same transaction.
            ReviewStore(s).save(expected, body)
            insert(body.getString("day"), text.trim(), "DAY_REVIEW", process, now, clickElapsedMs)
        }

    private fun insert(day: String, text: String, purpose: String, process: String, nowValue: Long, clickElapsedMs: Long): AssistantLocal {
        // The value is parsed only so that a malformed day throws before anything is written.
        LocalDate.parse(day)
        val canonical = s.scalar(
            "SELECT coalesce(max(created_ms),0) FROM conversation_message WHERE day=? AND author='USER' AND purpose=?",
            day,
            purpose,
        )
        val desired = s.scalar(
            "SELECT coalesce(max(created_ms),0) FROM desired_conversation_message WHERE day=? AND purpose=?",
            day,
            purpose,
        )
        // Keep the new message ordered after every earlier one of the same day and purpose.
        val previous = maxOf(canonical, desired).takeIf { it > 0L }
        // With a previous time of 5000, now=4000 gives 5001 and now=6000 gives 6000. With no
        // earlier message, now is used as is.
        val createdMs = previous?.let { maxOf(nowValue, it + 1L) } ?: nowValue
        val message = UUID.randomUUID().toString()
        val messageBytes = uuid(message)
        val messageBody = json(
            "type" to "message",
            "sourceKey" to message,
            "day" to day,
            "text" to text,
            "createdAt" to createdMs.toString(),
            "order" to createdMs.toString(),
            "author" to "USER",
            "purpose" to purpose,
            "replyKey" to null,
            "replyTo" to null,
        )
        // The generation is one more than the highest in personal_intent across all ids and kinds.
        val generation = s.scalar("SELECT coalesce(max(generation),0)+1 FROM personal_intent")
        ReviewNative(s).put(messageBytes, generation, messageBody, true)
        // Queues a pending put for the new message at base revision 0, with the same generation as
        // the row just written.
        s.insert(
            "personal_intent",
            "generation,id,kind,base_rev,dependency,profile_base,profile_dependency,action,status,result_rev,result_profile,seq",
            listOf(
                generation,
                messageBytes,
                "message",
                0L,
                null,
                0L,
                null,
                "put",
                "pending",
                null,
                null,
                null,
            ),
        )

        val request = UUID.randomUUID().toString()
        val messageText = text.toByteArray(Charsets.UTF_8)
        // text_sha is computed over the UTF-8 bytes of the trimmed text. created_ms and updated_ms
        // both start at the adjusted createdMs, not the raw now value.
        s.insert(
            "assistant_request",
            "id,message,purpose,day,text_sha,status,error,reply,process,retry,context_head,context_sha,created_ms,updated_ms",
            listOf(
                request,
                messageBytes,
                purpose,
                day,
                sha(messageText),
                "waiting_sync",
                null,
                null,
                process,
                0,
                null,
                null,
                createdMs,
                createdMs,
            ),
        )
        s.assistantTimings.registerRequest(request, message, process, clickElapsedMs)
        PersonalOutbox(PersonalStore(s, JSONObject())).prepare()
        // The row is read back so callers get the stored form; a null here fails loudly.
        return checkNotNull(get(request))
    }

    /**
     * Changes the status only if the current status is in from, and returns false for an unknown
     * id or a non-matching status. error is always overwritten, so passing null clears it. The
     * other optional fields keep their stored value when null. updated_ms is always set to the
     * wall-clock time.
     */
    fun move(
        id: String,
        from: Set<String>,
        to: String,
        error: String? = null,
        reply: String? = null,
        process: String? = null,
        retry: Boolean? = null,
        head: Long? = null,
        contextSha: String? = null,
    ): Boolean = s.transaction {
        val current = get(id) ?: return@transaction false
        if (current.status !in from) return@transaction false
        s.exec(
            "UPDATE assistant_request SET status=?,error=?,reply=coalesce(?,reply),process=coalesce(?,process),retry=coalesce(?,retry),context_head=coalesce(?,context_head),context_sha=coalesce(?,context_sha),updated_ms=? WHERE id=?",
            to,
            error,
            reply?.let(::uuid),
            process,
            retry?.let { if (it) 1 else 0 },
            head,
            contextSha,
            System.currentTimeMillis(),
            id,
        )
        true
    }

    private fun text(table: String, id: ByteArray, rev: Long): String? =
        SourceText.read(s, table, "text", id, rev)

    /**
     * Both candidate queries and the text reads run in one read snapshot, so they see the same
     * state.
     */
    fun reviewAnalysis(day: String): ReviewAnalysis? = s.readSnapshot {
        val user = s.query(
            "SELECT m.id,m.rev,m.created_ms FROM conversation_message m JOIN entity e ON e.id=m.id AND e.rev=m.rev WHERE m.day=? AND m.author='USER' AND m.purpose='DAY_REVIEW' AND NOT e.deleted AND NOT e.hidden ORDER BY m.created_ms DESC,m.source_order DESC,m.id DESC LIMIT 1",
            day,
        ).use { if (it.moveToFirst()) Triple(it.getBlob(0), it.getLong(1), it.getLong(2)) else null }
        // A draft counts only while its intent is not done or superseded and no entity with that
        // id exists yet.
        val draft = s.query(
            "SELECT d.id,d.rev,d.created_ms FROM desired_conversation_message d JOIN personal_intent i ON i.id=d.id AND i.generation=d.rev WHERE d.day=? AND d.purpose='DAY_REVIEW' AND i.status NOT IN ('done','superseded') AND NOT EXISTS(SELECT 1 FROM entity e WHERE e.id=d.id) ORDER BY d.created_ms DESC,d.id DESC LIMIT 1",
            day,
        ).use { if (it.moveToFirst()) Triple(it.getBlob(0), it.getLong(1), it.getLong(2)) else null }
        // The source with the later created_ms wins. On a tie, maxByOrNull keeps the first
        // element, so the synced message wins over the draft.
        val (source, isMessage) = listOfNotNull(user?.let { it to true }, draft?.let { it to false })
            .maxByOrNull { it.first.third } ?: return@readSnapshot null
        val id = uuid(source.first)
        val table = if (isMessage) "conversation_message" else "desired_conversation_message"
        val text = text(table, source.first, source.second)
        // Only a synced message can have an assistant reply, so drafts get none.
        val reply = if (!isMessage) null else s.query(
            "SELECT m.id,m.rev,m.created_ms FROM conversation_message m JOIN entity e ON e.id=m.id AND e.rev=m.rev WHERE m.reply_to=? AND m.author='ASSISTANT' AND m.purpose='DAY_REVIEW' AND NOT e.deleted AND NOT e.hidden ORDER BY m.created_ms DESC LIMIT 1",
            source.first,
        ).use { if (it.moveToFirst()) Triple(it.getBlob(0), it.getLong(1), it.getLong(2)) else null }
        ReviewAnalysis(
            id,
            isMessage,
            text,
            source.third,
            reply?.let { uuid(it.first) },
            reply?.let { text("conversation_message", it.first, it.second) },
            byMessage(id),
            reply?.third,
        )
    }

    /**
     * Returns drafts that have not yet synced, oldest first, up to limit. Each id is paired with a
     * preview of its text, or null when the text cannot be read.
     */
    fun pendingMessages(limit: Int = 16): List<Pair<String, String?>> =
        s.query(
            "SELECT d.id,d.rev FROM desired_conversation_message d JOIN personal_intent i ON i.id=d.id AND i.generation=d.rev WHERE i.status NOT IN ('done','superseded') AND NOT EXISTS(SELECT 1 FROM entity e WHERE e.id=d.id) ORDER BY d.created_ms,d.id LIMIT ?",
            limit,
        ).use { c -> buildList { while (c.moveToNext()) add(c.getBlob(0) to c.getLong(1)) } }
            .map { (id, rev) ->
                val canonicalId = uuid(id)
                canonicalId to text("desired_conversation_message", id, rev)?.let(::archivePreview)
            }
}
