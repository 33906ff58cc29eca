/*
 * Stores a reportClarification JSON body in fixed columns and rebuilds it. put flattens the body,
 * and read returns a body of the same shape. The desired flag picks the desired table, which also
 * holds a mask. Slide, context title, context text and text are stored as UTF-8 blobs, anchor and
 * judgment as text, and report, source and the carried id pass through uuid.
 */
package app.ralrevel.preview

import org.json.JSONObject

/// The `reportClarification` kind's fixed-column table, written and read through NativeStore.
class ClarificationNative(private val s: NativeStore) {
    fun put(id: ByteArray, rev: Long, b: JSONObject, desired: Boolean = false, mask: Long = 0) {
        check(b.getString("type") == "reportClarification")
        val context = b.getJSONObject("context")
        // The carried reference is optional; its id and rev fill the carried_* columns.
        val carried = b.optJSONObject("carried")
        // The values follow the COLUMNS order exactly. The carried rev arrives as a string and is
        // stored as an integer, and excerpt is stored as 1 or 0.
        val values = listOf(
            id, rev, uuid(b.getString("report")), uuid(b.getString("source")),
            b.getString("slide").toByteArray(Charsets.UTF_8), b.getString("anchor"),
            context.getString("title").toByteArray(Charsets.UTF_8),
            context.getString("text").toByteArray(Charsets.UTF_8),
            if (context.getBoolean("excerpt")) 1 else 0,
            b.getString("judgment"), b.getString("text").toByteArray(Charsets.UTF_8),
            carried?.let { uuid(it.getString("id")) },
            carried?.getString("rev")?.toLong(),
        )
        val table = if (desired) "desired_report_clarification" else "report_clarification"
        val cols = if (desired) COLUMNS + ",mask" else COLUMNS
        // The mask is appended last to match the trailing mask column in cols.
        s.insert(table, cols, if (desired) values + mask else values)
    }

    fun read(id: ByteArray, rev: Long, desired: Boolean = false): JSONObject = s.readSnapshot {
        val table = if (desired) "desired_report_clarification" else "report_clarification"
        s.query(
            "SELECT report,source,slide,anchor,context_title,context_text,context_excerpt," +
                "judgment,text,carried_id,carried_rev FROM $table WHERE id=? AND rev=?", id, rev,
        ).use { c ->
            check(c.moveToFirst()) { "clarification_revision_missing" }
            // A null carried_id means there is no predecessor, so carried is null. Otherwise the
            // rev is turned back into a string, the form put reads.
            val carried = when (c.isNull(9)) {
                true -> null
                else -> json("id" to uuid(c.getBlob(9)), "rev" to c.getLong(10).toString())
            }
            json(
                "type" to "reportClarification", "report" to uuid(c.getBlob(0)), "source" to uuid(c.getBlob(1)),
                "slide" to c.getBlob(2).toString(Charsets.UTF_8), "anchor" to c.getString(3),
                "context" to json(
                    "title" to c.getBlob(4).toString(Charsets.UTF_8), "text" to c.getBlob(5).toString(Charsets.UTF_8),
                    "excerpt" to (c.getLong(6) != 0L),
                ),
                "judgment" to c.getString(7), "text" to c.getBlob(8).toString(Charsets.UTF_8),
                "carried" to carried,
            )
        }
    }

    /**
     * The generation is used as the rev key of the desired row.
     */
    fun mask(generation: Long, id: ByteArray): Long =
        s.scalar("SELECT mask FROM desired_report_clarification WHERE id=? AND rev=?", id, generation)

    companion object {
        const val COLUMNS = "id,rev,report,source,slide,anchor,context_title,context_text," +
            "context_excerpt,judgment,text,carried_id,carried_rev"
    }
}
