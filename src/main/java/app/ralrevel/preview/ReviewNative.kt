/*
 * Stores review bodies given as JSON objects in flat rows through NativeStore and rebuilds them on
 * read. A desired flag picks the desired_ table or the plain one. put sends type "dayReview" to
 * the day review table and any other type to the message table. read runs inside readSnapshot and
 * checks stored blob lengths against MAX before building the JSON. dayMood and dayDraft fetch
 * single fields of a day review row.
 */
package app.ralrevel.preview

import org.json.JSONObject

class ReviewNative(private val store: NativeStore) {
    companion object {
        /**
         * 256 MiB, or 268,435,456 bytes, used as the cap both on write (encoded body size) and on
         * read (sum of stored blob lengths).
         */
        const val MAX = 256L * 1024L * 1024L
    }

    fun put(id: ByteArray, rev: Long, b: JSONObject, desired: Boolean = false) {
        // Measures the UTF-8 bytes of the canonical form, so an oversized body fails with
        // IllegalArgumentException "review_body_bytes" before any insert.
        require(canonical(b).toByteArray().size <= MAX) { "review_body_bytes" }
        // getString throws JSONException when "type" is absent, and any value other than
        // "dayReview" falls through to the message insert.
        if (b.getString("type") == "dayReview") {
            store.insert(
                if (desired) "desired_day_review" else "day_review",
                "id,rev,day,mood,draft,source_revision",
                listOf<Any?>(
                    id,
                    rev,
                    b.getString("day"),
                    b.nullable("mood"),
                    b.bytes("draft"),
                    b.longOrNull("sourceRevision"),
                ),
            )
            return
        }
        // createdAt and order arrive as strings and go through toLong, so non-numeric text throws
        // NumberFormatException; read turns them back into strings.
        store.insert(
            if (desired) "desired_conversation_message" else "conversation_message",
            "id,rev,source_key,day,text,created_ms,source_order,author,purpose,reply_key,reply_to",
            listOf<Any?>(
                id,
                rev,
                b.bytes("sourceKey"),
                b.getString("day"),
                b.bytes("text"),
                b.getString("createdAt").toLong(),
                b.getString("order").toLong(),
                b.getString("author"),
                b.getString("purpose"),
                b.bytes("replyKey"),
                b.nullable("replyTo")?.uuid(),
            ),
        )
    }

    fun read(
        id: ByteArray,
        rev: Long,
        kind: String,
        desired: Boolean = false,
        draft: Boolean = true,
    ): JSONObject = store.readSnapshot {
        // The table is chosen by kind "message", but the branch below tests kind "dayReview".
        val table = if (kind == "message") {
            if (desired) "desired_conversation_message" else "conversation_message"
        } else if (desired) "desired_day_review" else "day_review"
        // Null blobs count as 0 through coalesce, so a message with 100 text bytes, a 16-byte
        // source key and no reply key measures 116.
        val value =
            if (kind == "message") "coalesce(length(text),0)+length(source_key)+coalesce(length(reply_key),0)"
            else "coalesce(length(draft),0)"
        // check throws IllegalStateException "review_body_bytes" when the stored total exceeds
        // MAX.
        check(store.scalar(
            "SELECT $value FROM $table WHERE id=? AND rev=?",
            id,
            rev,
        ) <= MAX) { "review_body_bytes" }
        if (kind == "dayReview") {
            store.query(
                "SELECT day,mood,source_revision FROM $table WHERE id=? AND rev=?",
                id,
                rev,
            ).use { c ->
                check(c.moveToFirst())
                // With draft false the size check still runs, but "draft" is set to null without
                // reading the blob.
                json(
                    "type" to kind,
                    "day" to c.getString(0),
                    "mood" to if (c.isNull(1)) null else c.getString(1),
                    "draft" to if (draft) SourceText.read(store, table, "draft", id, rev) else null,
                    "sourceRevision" to
                        if (c.isNull(2)) null else c.getLong(2).toString(),
                )
            }
        } else {
            store.query(
                "SELECT day,created_ms,source_order,author,purpose,reply_to FROM $table WHERE id=? AND rev=?",
                id,
                rev,
            ).use { c ->
                check(c.moveToFirst())
                json(
                    "type" to kind,
                    "day" to c.getString(0),
                    "createdAt" to c.getLong(1).toString(),
                    "order" to c.getLong(2).toString(),
                    "author" to c.getString(3),
                    "purpose" to c.getString(4),
                    "replyTo" to if (c.isNull(5)) null else c.getBlob(5).uuid(),
                    "sourceKey" to SourceText.read(store, table, "source_key", id, rev),
                    "replyKey" to SourceText.read(store, table, "reply_key", id, rev),
                    "text" to SourceText.read(store, table, "text", id, rev),
                )
            }
        }
    }

    fun draftBytes(id: ByteArray, rev: Long, desired: Boolean) = store.scalar(
        "SELECT coalesce(length(draft),0) FROM ${
            if (desired) "desired_day_review" else "day_review"
        } WHERE id=? AND rev=?",
        id,
        rev,
    )

    fun dayMood(id: ByteArray, rev: Long, desired: Boolean): Any =
        store.query(
            "SELECT mood FROM ${if (desired) "desired_day_review" else "day_review"} WHERE id=? AND rev=?",
            id,
            rev,
        ).use { c ->
            check(c.moveToFirst())
            // A null mood becomes JSONObject.NULL so a caller can put it into a JSON object as an
            // explicit null.
            if (c.isNull(0)) JSONObject.NULL else c.getString(0)
        }

    fun dayDraft(id: ByteArray, rev: Long, desired: Boolean): Any = store.readSnapshot {
        val t = if (desired) "desired_day_review" else "day_review"
        // The size check and the blob read share one snapshot, so both see the same row.
        check(draftBytes(id, rev, desired) <= MAX) { "review_body_bytes" }
        SourceText.read(store, t, "draft", id, rev) ?: JSONObject.NULL
    }
}
