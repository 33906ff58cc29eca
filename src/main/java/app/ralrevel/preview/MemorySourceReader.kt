/*
 * Maps editable source ids to a record kind and column, labels them, and reads one revision's
 * value from a NativeStore. Prefixed comment ids are normalised through field before any lookup.
 * read checks the entity row first, then queries the kind's table, and passes note and comment
 * text to value, which can fall back to an archive file in directory.
 */
package app.ralrevel.preview

import android.database.Cursor
import java.io.File
import org.json.JSONObject

class MemorySourceReader(private val s: NativeStore, private val directory: File) {

  companion object {
    // Source ids a user may edit, mapped to their record kind and column.
    private val fields = mapOf(
      "note.title" to ("note" to "title"),
      "note.text" to ("note" to "text"),
      "comment.text" to ("comment" to "text"),
      "dayReview.draft" to ("dayReview" to "draft")
    )

    // Every source id with this prefix names a comment's text.
    private const val PRESERVED = "comment.text|"
    /**
     * Keeps only the comment prefix, so "comment.text|x" becomes "comment.text"; other ids pass
     * unchanged and may be absent from fields.
     */
    fun field(sourceId: String): String =
      if (sourceId.startsWith(PRESERVED)) "comment.text" else sourceId
    fun isUserField(sourceId: String?): Boolean =
      sourceId != null && field(sourceId) in fields
    /**
     * The else branch also catches ids outside fields, so an unknown id is labelled as a day
     * review draft.
     */
    fun label(sourceId: String, english: Boolean = false): String =
      when (field(sourceId)) {
        "note.title" -> if (english) "Note · title" else "Заметка · заголовок"
        "note.text" -> if (english) "Note · text" else "Заметка · текст"
        "comment.text" -> if (english) "Comment · text" else "Комментарий · текст"
        else -> if (english) "Day review · draft" else "Итог дня · черновик"
      }

    /**
     * Returns null without sourceContext or its parent object; revision strings are parsed with
     * toLong, and authorRevision stays null without an author object.
     */
    fun commentParent(body: JSONObject): CommentParent? {
      val context = body.optJSONObject("sourceContext") ?: return null
      val parent = context.optJSONObject("parent") ?: return null
      return CommentParent(
        kind = parent.getString("kind"),
        id = parent.getString("id"),
        revision = parent.getString("revision").toLong(),
        authorRevision = context.optJSONObject("author")?.getString("revision")?.toLong()
      )
    }

    /**
     * Whether a source context confirms the comment's day: the
     * "comment-day-2" format always does; any other format does only when
     * its window lists no sleeps.
     */
    fun confirms(ctx: JSONObject?): Boolean {
      if (ctx == null) return false
      if (ctx.optString("format") == "comment-day-2") return true
      // A context with no window object also confirms; with a window, a missing or empty sleeps
      // array confirms and any sleep entry does not.
      val window = ctx.optJSONObject("window") ?: return true
      return window.optJSONArray("sleeps")?.length().let { it == null || it == 0 }
    }

    // Describes the day a comment belongs to, naming its parent record only
    // when the source context confirms that day.
    fun commentDay(body: JSONObject): String {
      val parent = commentParent(body)
      // For example, parent revision 3 with author revision 5 renders "(редакция 3, правка 5)";
      // without an author revision the ", правка" part is left out.
      return if (parent != null && confirms(body.optJSONObject("sourceContext")))
        " · к ${parentLabel(parent.kind)} (редакция ${parent.revision}${parent.authorRevision.let { if (it == null) "" else ", правка $it" }}) · день ${body.getString("day")} подтверждён"
      else " · день источника не подтверждён (записан ${body.getString("day")})"
    }

    fun parentLabel(kind: String): String = when (kind) {
      "calendar" -> "событию календаря"
      "session" -> "сессии приложений"
      "exercise" -> "тренировке"
      "sleep" -> "сну"
      "meal" -> "приёму пищи"
      "mindfulness" -> "практике осознанности"
      "note" -> "заметке"
      "metric" -> "измерению"
      "plannedExercise" -> "плану тренировки"
      else -> "записи"
    }
  }

  // All queries run inside one read snapshot of the store.
  fun read(target: String, sourceId: String, revision: Long): MemorySource =
    s.readSnapshot {
      // An id outside fields makes checkNotNull throw IllegalStateException.
      val field = checkNotNull(fields[field(sourceId)])
      val (kind, name) = field
      val record = s.query(
        "SELECT rev,deleted,hidden,kind FROM entity WHERE id=?", uuid(target)
      ).use { c ->
        if (c.moveToFirst()) Triple(
          c.getLong(0), c.getInt(1) != 0 || c.getInt(2) != 0, c.getString(3)
        ) else null
      }
      // Fallback built from the entity's rev and its deleted-or-hidden flag, which defaults to
      // true when no entity row exists.
      val empty = MemorySource(
        kind, name, revision, record?.first, record?.second ?: true, null, null, false, true
      )
      // A missing entity, or one whose kind differs from the field's kind, yields the fallback
      // without querying the kind tables.
      if (record == null || record.third != kind) empty
      else when (kind) {
        "note" -> s.query(
          "SELECT title,text,original FROM note WHERE id=? AND rev=?",
          uuid(target), revision
        ).use { c ->
          if (c.moveToFirst()) {
            // Titles are decoded inline only; just the text column goes through value and its
            // archive fallback.
            if (name == "title") empty.copy(
              text = c.blob(0)?.toString(Charsets.UTF_8), missing = false
            )
            else value(
              MemorySource(kind, name, revision, record.first, record.second, null, null, false, false),
              c.blob(1), c.blob(2)
            )
          } else empty
        }
        "comment" -> s.query(
          "SELECT text,original FROM comment WHERE id=? AND rev=?",
          uuid(target), revision
        ).use { c ->
          if (c.moveToFirst()) value(
            MemorySource(kind, name, revision, record.first, record.second, null, null, false, false),
            c.blob(0), c.blob(1)
          ) else empty
        }
        else -> s.query(
          "SELECT draft FROM day_review WHERE id=? AND rev=?", uuid(target), revision
        ).use { c ->
          if (c.moveToFirst()) empty.copy(
            text = c.blob(0)?.toString(Charsets.UTF_8), missing = false
          ) else empty
        }
      }
    }

  /**
   * Inline text wins whenever present; the archive is consulted only when text is null and an
   * original id exists.
   */
  private fun value(base: MemorySource, text: ByteArray?, original: ByteArray?): MemorySource =
    if (text == null && original != null) {
      // Without inline text the text lives in a verified archive file. Files
      // over 64 KiB open as a long text; an unverified or missing file leaves
      // the source unavailable.
      val archive = 1L == s.scalar(
        "SELECT count(*) FROM file_progress WHERE id=? AND verified=1", original
      )
      // The file is named by uuid(original) plus ".bin" inside directory.
      val file = File(directory, uuid(original).toString() + ".bin")
      // The verified count must be exactly 1. A 65536-byte file is still read whole; at 65537
      // bytes it becomes a LongText holding the file and its length.
      if (!archive || !file.exists()) base.copy(missing = true)
      else if (file.length() <= 65536L) base.copy(text = file.readText())
      else base.copy(long = LongText(file, file.length()))
    } else base.copy(text = text?.toString(Charsets.UTF_8))

  /**
   * Checks isNull first so SQL NULL columns map to null instead of going through getBlob.
   */
  private fun Cursor.blob(i: Int) = if (isNull(i)) null else getBlob(i)
}
