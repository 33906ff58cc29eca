/*
 * Reads text columns that may be large, choosing between committed tables and their desired_
 * counterparts. table picks the desired_ table while the id has an unsynced pending row. read then
 * fetches one value at an exact id and rev in pieces.
 */
package app.ralrevel.preview

import kotlin.text.Charsets.UTF_8

object SourceText {
    fun table(s: NativeStore, id: ByteArray, base: String): String =
        if (s.scalar("SELECT count(*) FROM source_pending WHERE id=? AND status<>'synced'", arrayOf(id)) > 0) "desired_$base" else base

    fun read(s: NativeStore, table: String, column: String, id: ByteArray, rev: Long): String? {
        // Table and column names are interpolated into SQL, so both must come from these fixed
        // sets.
        require(table in setOf("core_event", "desired_core_event", "desired_conversation_message", "calendar_detail", "desired_calendar_detail", "personal_profile", "desired_profile", "personal_goal", "desired_goal", "manual_measurement", "desired_measurement", "journal_settings", "desired_journal_settings", "day_review", "desired_day_review", "conversation_message"))
        require(column in setOf("title", "text", "name", "location", "sex", "draft", "source_key", "reply_key") + SettingsNative.columns)
        s.sourceReadProbe?.invoke(table, column, id, rev)
        // A missing row fails the check, while a NULL value returns null.
        val length = s.query("SELECT length($column) FROM $table WHERE id=? AND rev=?", id, rev).use { check(it.moveToFirst()); if (it.isNull(0)) null else it.getLong(0) }
            ?: return null
        check(length in 0..268_435_456L) { "source_text_limit" }
        val bytes = ByteArray(length.toInt())
        var done = 0
        // Read the value in chunks of at most 32 KiB.
        while (done < bytes.size) {
            val chunk = minOf(32_768, bytes.size - done)
            val part = s.query("SELECT substr($column,?,?) FROM $table WHERE id=? AND rev=?", done + 1, chunk, id, rev)
                .use { check(it.moveToFirst()); it.getBlob(0) }
            // For length 70,000 the pieces are 32,768, 32,768 and 4,464 at offsets 1, 32,769 and
            // 65,537; a short piece fails this check.
            check(part.size == chunk)
            part.copyInto(bytes, done)
            done += chunk
        }
        return bytes.toString(UTF_8)
    }
}
