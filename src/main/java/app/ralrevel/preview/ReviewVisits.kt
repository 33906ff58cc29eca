/*
 * Keeps one review_visit row per day holding a base rev and generation plus the mood and draft as
 * loaded (base) and as edited. read works inside one snapshot: it reads the header row and the
 * stored review from reviews.load, then builds the expected body from the stored body with the
 * base mood and draft, and the current body on top of that. Drafts come back through readText in
 * chunks. write stores both sides of a ReviewForm in one transaction.
 */
package app.ralrevel.preview

import android.database.Cursor
import org.json.JSONObject

class ReviewVisits(private val reviews: ReviewStore) {
  private val store = reviews.s

  fun read(day: String): ReviewForm? = store.readSnapshot {
    val header = (store.query(
      "SELECT base_rev,base_generation,base_mood,mood,coalesce(length(base_draft),0)+coalesce(length(draft),0) FROM review_visit WHERE day=?",
      day,
    )).use { cursor: Cursor ->
      if (!cursor.moveToFirst()) return@readSnapshot null
      val bytes = cursor.getLong(4)
      // Both drafts together are capped at 256 MiB (268435456); a larger row fails the read with
      // IllegalStateException, and write enforces the same cap.
      check(bytes <= 256L * 1024 * 1024) { "review_visit_bytes" }
      listOf(
        cursor.getLong(0),
        cursor.getLong(1),
        if (cursor.isNull(2)) null else cursor.getString(2),
        if (cursor.isNull(3)) null else cursor.getString(3),
      )
    }
    val base = reviews.load(day)
    // Copying through toString leaves base.body untouched while mood and draft are overwritten;
    // JSONObject.NULL keeps a missing value as an explicit null key.
    val expected = JSONObject(base.body.toString()).put("mood", header[2] ?: JSONObject.NULL)
      .put("draft", readText(day, "base_draft") ?: JSONObject.NULL)
    val body = JSONObject(expected.toString()).put("mood", header[3] ?: JSONObject.NULL)
      .put("draft", readText(day, "draft") ?: JSONObject.NULL)
    ReviewForm(base.copy(rev = header[0] as Long, generation = header[1] as Long, body = expected), body)
  }

  // Reads the column in 32 KiB chunks so a large value never has to fit in one cursor window.
  private fun readText(day: String, column: String): String? {
    val total = store.query("SELECT length($column) FROM review_visit WHERE day=?", day).use {
      check(it.moveToFirst())
      if (it.isNull(0)) null else it.getInt(0)
    } ?: return null
    val out = ByteArray(total)
    var offset = 0
    while (offset < total) {
      // substr is 1-based, hence offset + 1; a 70000-byte value is read as 32768, 32768 and 4464
      // bytes.
      val bytes = store.query(
        "SELECT substr($column,?,?) FROM review_visit WHERE day=?",
        offset + 1,
        minOf(32 * 1024, total - offset),
        day,
      ).use {
        check(it.moveToFirst())
        it.getBlob(0)
      }
      // An empty chunk would leave offset unchanged and loop forever, so it fails instead.
      check(bytes.isNotEmpty())
      bytes.copyInto(out, offset)
      offset += bytes.size
    }
    return String(out, Charsets.UTF_8)
  }

  fun write(form: ReviewForm) {
    store.transaction {
      val expected = form.expected.body
      val body = form.body
      val bytes = (expected.bytes("draft")?.size?.toLong() ?: 0L) +
        (body.bytes("draft")?.size?.toLong() ?: 0L)
      require(bytes <= 256L * 1024 * 1024) { "review_visit_bytes" }
      store.exec(
        "INSERT OR REPLACE INTO review_visit VALUES(?,?,?,?,?,?,?)",
        body.getString("day"),
        form.expected.rev,
        form.expected.generation,
        expected.nullable("mood"),
        expected.bytes("draft"),
        body.nullable("mood"),
        body.bytes("draft"),
      )
    }
  }
}
