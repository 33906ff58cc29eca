/*
 * Stores user feedback on assistant messages in the ai_feedback table and tracks each entry's
 * delivery status. target takes a snapshot of a message: its revision, size, hash and preview.
 * create then re-reads and rehashes that text inside a transaction before inserting a 'sending'
 * row, so feedback is only recorded against the exact text that was shown. move advances a status
 * only from the states it is given, and recover marks rows left 'sending' by another process as
 * unknown. Each committed write bumps changes.
 */
package app.ralrevel.preview

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow

class AiFeedbackStore(val s: NativeStore) {
    /**
     * The counter only needs to differ after each committed write, so observers can reload.
     */
    val changes = MutableStateFlow(0L)
    private fun changed() { changes.value++ }

    companion object {
        const val MAX_QUOTE_BYTES = 1_048_576L
        const val PREVIEW_CHARS = 2_000
        const val MAX_COMMENT = 1_000
        val REASONS = listOf("dangerous", "offensive", "other")
        /**
         * These statuses block a second feedback on the same message; create's duplicate check
         * spells out the same list literally.
         */
        val ACTIVE = setOf("sending", "unknown", "error", "received")
        val RETRYABLE = setOf("unknown", "error")
        /**
         * Picks the current row: a non-refused row sorts before any refused one, then the newest
         * created_ms, updated_ms and rowid win. Example: a refused row created at 500 loses to an
         * error row created at 100.
         */
        const val CURRENT_ORDER = "(status<>'refused') DESC,created_ms DESC,updated_ms DESC,rowid DESC"
        // Source keys look like "assistant:<uuid>"; returns the uuid part when it is well-formed.
        fun requestId(key: String?): String? {
            // 46 is the 10-char prefix plus a 36-char UUID. The round-trip comparison also rejects
            // forms UUID.fromString accepts but prints differently, such as upper case.
            if (key == null || key.length != 46 || !key.startsWith("assistant:")) return null
            val value = key.substring(10)
            return if (runCatching { UUID.fromString(value).toString() == value }.getOrDefault(false)) value else null
        }
        // Cuts to at most n chars without splitting a surrogate pair.
        private fun prefix(text: String, n: Int): String {
            var count = n.coerceAtMost(text.length)
            // If the cut lands right after a high surrogate, one more char is dropped. For
            // example, n=5 with a pair at indices 4 and 5 keeps 4 chars.
            if (count < text.length && count > 0 && text[count - 1].isHighSurrogate()) count--
            return text.substring(0, count)
        }
    }

    private val columns = "id,owner,scope,installation,message,message_rev,body,status,error,received_at,process,created_ms"

    /**
     * Getter indexes must follow the order of columns. Null error and received_at stay null, and
     * the message blob is passed back through uuid.
     */
    private fun rows(where: String, vararg args: Any?): List<FeedbackLocal> =
        s.query("SELECT $columns FROM ai_feedback WHERE $where", *args).use { c ->
            buildList { while (c.moveToNext()) add(FeedbackLocal(c.getString(0), c.getString(1), c.getString(2), c.getString(3),
                uuid(c.getBlob(4)), c.getLong(5), c.getString(6), c.getString(7),
                if (c.isNull(8)) null else c.getString(8), if (c.isNull(9)) null else c.getString(9),
                c.getString(10), c.getLong(11))) }
        }

    fun get(id: String): FeedbackLocal? = rows("id=?", id).firstOrNull()
    fun latest(ctx: FeedbackContext, message: String): FeedbackLocal? =
        rows("owner=? AND scope=? AND installation=? AND message=? ORDER BY $CURRENT_ORDER LIMIT 1", ctx.owner, ctx.scope, ctx.installation, uuid(message)).firstOrNull()
    fun states(ctx: FeedbackContext, messages: List<String>): Map<String, FeedbackLocal> {
        // The IN list is capped at 100 bound ids; an empty list skips the query.
        require(messages.size <= 100)
        if (messages.isEmpty()) return emptyMap()
        val sql = "owner=? AND scope=? AND installation=? AND message IN (${messages.joinToString(",") { "?" }}) ORDER BY message,$CURRENT_ORDER"
        // Rows come sorted by message and then CURRENT_ORDER, so distinctBy keeps each message's
        // current row. Messages with no row are absent from the map.
        return rows(sql, ctx.owner, ctx.scope, ctx.installation, *messages.map { uuid(it) }.toTypedArray())
            .distinctBy { it.message }.associateBy { it.message }
    }

    // Reads the message text in chunks of at most 32768 bytes.
    private fun text(id: ByteArray, rev: Long, bytes: Int): ByteArray {
        val out = ByteArray(bytes); var offset=0
        while (offset < bytes) {
            val n = minOf(32_768, bytes - offset)
            // substr is 1-based, hence offset+1. For example, 70000 bytes are read as 32768, 32768
            // and 4464.
            val part = s.query("SELECT substr(text,?,?) FROM conversation_message WHERE id=? AND rev=?", offset + 1, n, id, rev).use {
                check(it.moveToFirst()); it.getBlob(0) }
            // A short chunk means the text shrank after its length was read, and the check fails.
            check(part.size == n); part.copyInto(out, offset); offset += n
        }
        return out
    }

    fun target(message: String): FeedbackTarget? = s.readSnapshot {
        val id = uuid(message)
        // The join on the current rev, excluding deleted entities, makes an unknown, deleted or
        // superseded message return null.
        val r = s.query("SELECT m.rev,m.created_ms,m.purpose,m.day,m.author,length(m.text),length(m.source_key) FROM conversation_message m JOIN entity e ON e.id=m.id AND e.rev=m.rev WHERE m.id=? AND NOT e.deleted", id).use {
            if (!it.moveToFirst()) null else listOf(it.getLong(0), it.getLong(1), it.getString(2), it.getString(3), it.getString(4), if (it.isNull(5)) null else it.getLong(5), it.getLong(6))
        } ?: return@readSnapshot null
        if (r[4] != "ASSISTANT") return@readSnapshot null
        val rev = r[0] as Long; val created = r[1] as Long; val purpose = r[2] as String; val day = r[3] as String
        val bytes = r[5] as Long?
        val source = if (r[6] == 46L) SourceText.read(s, "conversation_message", "source_key", id, rev) else null
        // Empty or NULL text gives a target with no hash, which create rejects.
        if (bytes == null || bytes == 0L) return@readSnapshot FeedbackTarget(message, rev, created, purpose, day, 0, null, 0, requestId(source), "", true, false)
        // Text over MAX_QUOTE_BYTES is never hashed. Only its first 8192 bytes are decoded, into
        // at most PREVIEW_CHARS chars, and the tooLong flag makes create and fullText refuse it.
        if (bytes > MAX_QUOTE_BYTES) {
            val first = s.query("SELECT substr(text,1,8192) FROM conversation_message WHERE id=? AND rev=?", id, rev).use { c -> check(c.moveToFirst()); c.getBlob(0) }
            val buffer = CharBuffer.allocate(PREVIEW_CHARS)
            // Because endOfInput is false, a multibyte sequence cut at byte 8192 is left out
            // rather than decoded.
            Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(first), buffer, false); buffer.flip()
            return@readSnapshot FeedbackTarget(message, rev, created, purpose, day, bytes, null, null, requestId(source), buffer.toString(), false, true)
        }
        // The preview counts as full only when the whole text fits in PREVIEW_CHARS chars.
        val all = text(id, rev, bytes.toInt()); val ordinary = String(all); val full = ordinary.length <= PREVIEW_CHARS
        FeedbackTarget(message, rev, created, purpose, day, bytes, sha(all), ordinary.length, requestId(source), prefix(ordinary, PREVIEW_CHARS), full, false)
    }

    fun fullText(t: FeedbackTarget): String = s.readSnapshot {
        check(!t.tooLong && t.bytes <= MAX_QUOTE_BYTES)
        String(text(uuid(t.message), t.rev, t.bytes.toInt()))
    }

    fun create(ctx: FeedbackContext, t: FeedbackTarget, reason: String, comment: String, version: String, process: String, now: Long = System.currentTimeMillis()): FeedbackLocal = s.transaction {
        require(reason in REASONS) { "feedback_reason" }; require(comment.length <= MAX_COMMENT) { "feedback_comment" }
        val expected = t.sha ?: throw IllegalArgumentException("feedback_quote"); require(!t.tooLong && t.bytes in 1..MAX_QUOTE_BYTES) { "feedback_quote" }
        // Rehashing inside the transaction compares the stored text with the snapshot the user
        // saw; expected must be the lowercase hex digest.
        val actual = MessageDigest.getInstance("SHA-256").digest(text(uuid(t.message), t.rev, t.bytes.toInt())).joinToString("") { "%02x".format(it) }
        // The count confirms that the revision still exists, is authored by the assistant and has
        // the same length.
        check(actual == expected && s.scalar("SELECT count(*) FROM conversation_message WHERE id=? AND rev=? AND author='ASSISTANT' AND length(text)=?", uuid(t.message), t.rev, t.bytes) == 1L) { "feedback_quote_changed" }
        // Any row in an active status blocks a new one; refused rows do not.
        check(rows("owner=? AND scope=? AND installation=? AND message=? AND status IN ('sending','unknown','error','received') LIMIT 1", ctx.owner, ctx.scope, ctx.installation, uuid(t.message)).isEmpty()) { "feedback_exists" }
        // Keeps created_ms strictly increasing per message. With a previous max of 1000 and now at
        // 900, at becomes 1001; with no rows, coalesce gives 0, so now wins.
        val at = maxOf(now, s.scalar("SELECT coalesce(max(created_ms),-1)+1 FROM ai_feedback WHERE owner=? AND scope=? AND installation=? AND message=?", ctx.owner, ctx.scope, ctx.installation, uuid(t.message)))
        val id = UUID.randomUUID().toString()
        val body = json("kind" to "aiFeedback", "feedbackId" to id, "owner" to ctx.owner,
            "message" to json("id" to t.message, "rev" to t.rev.toString(), "createdAt" to t.createdMs.toString(),
                "sha256" to t.sha, "bytes" to t.bytes.toString()), "aiRequestId" to t.aiRequestId,
            "reason" to reason, "comment" to comment, "appVersion" to version)
        // The row is tagged with process, which recover uses to find 'sending' rows left by other
        // processes.
        s.exec("INSERT INTO ai_feedback(id,owner,scope,installation,message,message_rev,purpose,day,body,status,error,received_at,process,created_ms,updated_ms) VALUES(?,?,?,?,?,?,?,?,?,'sending',NULL,NULL,?,?,?)", id, ctx.owner, ctx.scope, ctx.installation, uuid(t.message), t.rev, t.purpose, t.day, canonical(body), process, at, now)
        checkNotNull(get(id))
    }.also { changed() }

    /**
     * Compare-and-set on status: a missing row or a status outside from returns false with no
     * write and no notification.
     */
    fun move(id: String, from: Set<String>, to: String, error: String? = null, receivedAt: String? = null, process: String? = null): Boolean = s.transaction {
        val item = get(id) ?: return@transaction false
        if (item.status !in from) return@transaction false
        // error is always overwritten, so passing null clears it, while a null receivedAt or
        // process keeps the stored value.
        s.exec("UPDATE ai_feedback SET status=?,error=?,received_at=coalesce(?,received_at),process=coalesce(?,process),updated_ms=? WHERE id=?", to, error, receivedAt, process, System.currentTimeMillis(), id); true
    }.also { if (it) changed() }

    fun recover(process: String) {
        // Skips the transaction and the change notification when no other process left rows in
        // 'sending'.
        if (s.scalar("SELECT count(*) FROM ai_feedback WHERE status='sending' AND process<>?", process)==0L) return
        // Those rows become 'unknown' with error process_lost, a status in RETRYABLE.
        s.transaction { s.exec("UPDATE ai_feedback SET status='unknown',error='process_lost',updated_ms=? WHERE status='sending' AND process<>?", System.currentTimeMillis(), process) }.also{changed()}
    }
}
