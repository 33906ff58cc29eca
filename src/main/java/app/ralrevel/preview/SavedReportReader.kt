/*
 * Lists saved report headers and loads full reports, joining entity so only the current,
 * non-deleted revision of each id is seen. The three list queries share one SELECT column list
 * that readHeader decodes by position.
 */
package app.ralrevel.preview

import android.database.Cursor
import org.json.JSONObject

class SavedReportReader(private val s: NativeStore) {
  /**
   * Keyset paging: each page holds at most 20 rows ordered by id, and the next page starts after
   * the given id; each optional filter is bound twice for the "? IS NULL OR" test.
   */
  fun page(period: String?, after: String?=null): List<StoryHeader> = s.readSnapshot { s.query("SELECT r.id,r.rev,r.period,r.start_day,r.end_day,r.created_at,r.state,r.document_status,r.previous_target FROM saved_report r JOIN entity e ON e.id=r.id AND e.rev=r.rev WHERE NOT e.deleted AND (? IS NULL OR r.period=?) AND (? IS NULL OR r.id>?) ORDER BY r.id LIMIT 20", period, period, after?.let(::uuid), after?.let(::uuid)).use { c -> buildList { while (c.moveToNext()) add(readHeader(c)) } } }
  /**
   * The live revision comes from entity with kind savedReport, then SavedReportNative.read loads
   * that revision.
   */
  fun full(id: String): JSONObject = s.readSnapshot { SavedReportNative(s).read(uuid(id), s.scalar("SELECT rev FROM entity WHERE id=? AND kind='savedReport' AND NOT deleted", uuid(id))) }
  /**
   * Matches the exact period and day range, skips reports still in preparation, and lists newest
   * first with id breaking ties.
   */
  fun versions(body: JSONObject): List<StoryHeader> = s.readSnapshot { s.query("SELECT r.id,r.rev,r.period,r.start_day,r.end_day,r.created_at,r.state,r.document_status,r.previous_target FROM saved_report r JOIN entity e ON e.id=r.id AND e.rev=r.rev WHERE NOT e.deleted AND r.period=? AND r.start_day=? AND r.end_day=? AND r.document_status<>'preparation' ORDER BY r.created_at DESC,r.id LIMIT 20", body.getString("period"), body.getString("startDay"), body.getString("endDay")).use { c -> buildList { while (c.moveToNext()) add(readHeader(c)) } } }
  /**
   * Unlike page and versions this query has no row limit.
   */
  fun readyStories(period: String): List<StoryHeader> = s.readSnapshot { s.query("SELECT r.id,r.rev,r.period,r.start_day,r.end_day,r.created_at,r.state,r.document_status,r.previous_target FROM saved_report r JOIN entity e ON e.id=r.id AND e.rev=r.rev WHERE NOT e.deleted AND r.period=? AND r.state='READY' AND r.document_status='readable' ORDER BY r.created_at DESC,r.id", period).use { c -> buildList { while (c.moveToNext()) add(readHeader(c)) } } }
  /**
   * Column positions follow the shared SELECT order; a null previous_target stays null.
   */
  private fun readHeader(c: Cursor) = StoryHeader(uuid(c.getBlob(0)), c.getLong(1), c.getString(2), c.getString(3), c.getString(4), c.getLong(5), c.getString(6), c.getString(7), if (c.isNull(8)) null else uuid(c.getBlob(8)))
}
