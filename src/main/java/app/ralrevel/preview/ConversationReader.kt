/*
 * Pages through conversation messages that are neither deleted nor hidden, ordered by (created_ms,
 * source_order, id), optionally limited to one day, inside a read snapshot. page fills a page by
 * calling portion repeatedly, each call a keyset query that continues from the last row's
 * position. It then reverses backward pages into ascending order and attaches to each message a
 * text preview of up to 512 characters. Finally it calls hasPosition to report whether visible
 * messages lie beyond either end. full reads one complete message at its current revision.
 */
package app.ralrevel.preview

import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.CharBuffer
import kotlin.text.Charsets
import org.json.JSONObject

class ConversationReader(private val store: NativeStore) : ConversationPageSource {
    override fun page(
        day: String?,
        after: MessagePosition?,
        limit: Int,
        before: Boolean,
    ): MessagePage = store.readSnapshot {
        // The limit must lie in 1..PAGE; otherwise require throws IllegalArgumentException before
        // any query runs.
        require(limit in 1..PAGE)
        val filled = ArrayList<MessageSummary>()
        var cursor = after
        while (filled.size < limit) {
            // Each query asks for at most PORTION rows, so a limit of 70 runs portions of 32, 32
            // and 6.
            val take = minOf(PORTION, limit - filled.size)
            val found = portion(day, cursor, take, before)
            filled += found
            // A portion shorter than requested means no more rows match, so the loop stops early.
            if (found.size < take) break
            // In backward mode the rows arrive newest first, so the last row's position moves the
            // next portion further back.
            cursor = found.last().position
        }
        // Backward pages are fetched in descending order; reversing them gives callers ascending
        // order in both modes.
        val shown = if (before) filled.reversed() else filled
        val loaded = shown.map { row ->
            val oversize = store.query(
                "SELECT substr(text,1,512),length(text) FROM conversation_message WHERE id=? AND rev=?",
                uuid(row.id),
                row.rev,
            ).use {
                check(it.moveToFirst())
                // Truncation is flagged only for non-null text longer than 512; the flag also
                // triggers the appended ellipsis.
                val cut = !it.isNull(0) && it.getLong(1) > 512L
                // Null text yields a null preview; otherwise prefix decodes at most 512 characters
                // from the blob.
                val text = it.isNull(0).not().let { ok ->
                    if (ok) prefix(it.getBlob(0)) + if (cut) "…" else "" else null
                }
                row.copy(preview = text, truncated = cut)
            }
            oversize
        }
        val dayClause = if (day == null) "" else "m.day=? AND "
        val dayArgs = if (day == null) emptyList() else listOf(day)
        // The last position is returned only when a visible message follows it, so null signals
        // that no later page exists.
        val end = loaded.lastOrNull()?.position?.takeIf {
            hasPosition(
                "FROM conversation_message m JOIN entity e ON e.id=m.id AND e.rev=m.rev",
                dayClause,
                dayArgs,
                it,
                ">",
            )
        }
        // The first position is returned only when an earlier visible message exists.
        val start = loaded.firstOrNull()?.position?.takeIf {
            hasPosition(
                "FROM conversation_message m JOIN entity e ON e.id=m.id AND e.rev=m.rev",
                dayClause,
                dayArgs,
                it,
                "<",
            )
        }
        MessagePage(loaded, end, start)
    }

    /**
     * Starting backward with no cursor returns the newest messages.
     */
    override fun latest(day: String?): MessagePage = page(day, null, before = true)

    /**
     * EXISTS yields 1 or 0, which is compared against 0L; operator ">" looks after the position
     * and "<" looks before it.
     */
    private fun hasPosition(
        fromClause: String,
        dayClause: String,
        dayArgs: List<String>,
        position: MessagePosition,
        operator: String,
    ): Boolean =
        store.scalar(
            "SELECT EXISTS(SELECT 1 $fromClause WHERE $dayClause" +
                "(m.created_ms,m.source_order,m.id)$operator(?,?,?) AND NOT e.deleted AND NOT e.hidden " +
                "LIMIT 1)",
            *(dayArgs + listOf(position.millis, position.order, position.id)).toTypedArray(),
        ) != 0L

    private fun portion(
        day: String?,
        after: MessagePosition?,
        limit: Int,
        before: Boolean,
    ): List<MessageSummary> {
        // The limit must lie in 1..PORTION; page keeps to this through its minOf.
        require(limit in 1..PORTION)
        val dayClause = if (day == null) "" else "m.day=? AND "
        val dayArgs = if (day == null) emptyList() else listOf(day)
        val operator = if (before) "<" else ">"
        val direction = if (before) "DESC" else "ASC"
        // A row-value comparison orders by millis, then by order, then by id, matching the ORDER
        // BY.
        val position = if (after == null) "" else
            "(m.created_ms,m.source_order,m.id)$operator(?,?,?) AND "
        val positionArgs = if (after == null) emptyList() else
            listOf(after.millis, after.order, after.id)
        // The argument order is the day, then the three position values, then the limit, which
        // follows the placeholders.
        val args = (dayArgs + positionArgs + limit).toTypedArray()
        return store.query(
            "SELECT m.id,m.rev,m.day,m.author,m.purpose,m.created_ms,m.source_order,m.reply_to," +
                "m.reply_key IS NOT NULL FROM conversation_message m " +
                "JOIN entity e ON e.id=m.id AND e.rev=m.rev WHERE $dayClause$position" +
                "NOT e.deleted AND NOT e.hidden " +
                "ORDER BY m.created_ms $direction,m.source_order $direction,m.id $direction " +
                "LIMIT ?",
            *args,
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    val identity = cursor.getBlob(0)
                    // The preview slot stays null here and page fills it; the reply flag is set
                    // only when reply_key exists and reply_to is null.
                    add(
                        MessageSummary(
                            uuid(identity),
                            cursor.getLong(1),
                            cursor.getString(2),
                            cursor.getString(3),
                            cursor.getString(4),
                            cursor.getLong(5),
                            null,
                            if (cursor.isNull(7)) null else uuid(cursor.getBlob(7)),
                            cursor.getInt(8) != 0 && cursor.isNull(7),
                            MessagePosition(cursor.getLong(5), cursor.getLong(6), cursor.getBlob(0)),
                        ),
                    )
                }
            }
        }
    }

    /**
     * The revision and the message are read in one snapshot, so they cannot disagree.
     */
    fun full(id: String): JSONObject = store.readSnapshot {
        val revision = store.scalar("SELECT rev FROM entity WHERE id=?", uuid(id))
        ReviewNative(store).read(uuid(id), revision, "message")
    }

    companion object {
        const val PAGE = 100
        const val PORTION = 32

        // Decodes at most 512 characters; a trailing partial UTF-8 sequence is left out.
        fun prefix(bytes: ByteArray): String {
            // With endOfInput false, decoding stops when the 512-char buffer fills, and flip then
            // limits the string to what was decoded.
            val buffer = CharBuffer.allocate(512)
            Charsets.UTF_8.newDecoder()
                .decode(ByteBuffer.wrap(bytes), buffer, false)
            (buffer as Buffer).flip()
            return buffer.toString()
        }
    }
}
