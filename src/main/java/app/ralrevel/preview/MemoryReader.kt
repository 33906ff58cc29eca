/*
 * Reads memory notes for preview screens, running each request inside one `readSnapshot` of the
 * `NativeStore` so that all of its queries see the same state. Most queries start from the
 * `EFFECTIVE` CTE. That CTE overlays pending `personal_intent` generations on synced entity
 * revisions, so unsynced edits, deletes and restores already show. List queries decode at most 512
 * characters of title and text through `archivePreview` and page by keyset on the raw id. The
 * history methods pair with `past`: `history` yields `MemoryPast` handles, and `past` turns one
 * back into note JSON plus its link set.
 */
package app.ralrevel.preview

import android.database.Cursor
import org.json.JSONArray
import org.json.JSONObject

class MemoryReader(private val s:NativeStore){
 // Pages ask for 21 rows so that the extra row tells whether more follow
 fun page(query:String="",category:String?=null,validity:String?=null,deleted:Boolean=false,after:String?=null):MemoryPage=s.readSnapshot{
  val fts=terms(query)
  // Each `?` pair binds the same value twice, once for the IS NULL test and once for the
  // comparison. The search index keys notes by `hex(id)`, so the id is hex-encoded to match.
  val predicate="(? OR deleted=0) AND (? IS NULL OR category=?) AND (? IS NULL OR validity=?)"+if(fts.isEmpty())"" else " AND hex(id) IN (SELECT note_id FROM memory_search WHERE memory_search MATCH ?)"
  // The argument order must follow the placeholders in `predicate`: the deleted flag, category
  // twice, validity twice, and the match string last, only when a match clause was added.
  val args=mutableListOf<Any?>(deleted,category,category,validity,validity);if(fts.isNotEmpty())args+=fts
  val sql="${EFFECTIVE}SELECT id,substr(title,1,512),substr(text,1,512),category,validity,deleted FROM notes WHERE $predicate AND (? IS NULL OR id>?) ORDER BY id LIMIT 21"
  // The two `after` values are appended last because the `id>?` test comes after the predicate.
  // Fetching 21 rows and keeping 20 gives the `hasMore` flag.
  val rows=s.query(sql,*(args+listOf(after?.uuid(),after?.uuid())).toTypedArray()).use{c->buildList{while(c.moveToNext())add(MemoryHeader(c.getBlob(0).uuid(),c.text(1,"Без заголовка"),c.text(2,""),c.stringOrNull(3),c.stringOrNull(4),c.getInt(5)!=0))}}
  // Category counts ignore the query, category and validity filters and follow only the deleted
  // flag. A null category forms its own group.
  val groups=s.query("${EFFECTIVE}SELECT category,count(*) FROM notes WHERE (? OR deleted=0) GROUP BY category ORDER BY category LIMIT 129",deleted).use{c->buildList{while(c.moveToNext())add(c.stringOrNull(0) to c.getLong(1))}}
  // Asking for 129 rows lets this check detect more than 128 categories and throw
  // `IllegalStateException` instead of silently truncating.
  check(groups.size<=128){"memory_group_rows"};MemoryPage(rows.take(20),rows.size>20,groups)}
 /**
  * Notes that link to `id`. Synced link sets count only for notes with no pending intent, and
  * pending link sets count only at the note's current generation. `GROUP BY` collapses several
  * links from one note into one row. Up to 21 rows come back untrimmed.
  */
 fun backlinks(id:String,after:String?=null):List<MemoryHeader> =s.readSnapshot{s.query("${EFFECTIVE}, edges AS (SELECT ls.note,l.target FROM memory_link l JOIN entity le ON le.id=l.id AND le.rev=l.rev JOIN memory_link_set ls ON ls.id=l.id AND ls.rev=l.rev JOIN effective x ON x.id=ls.note AND x.desired=0 UNION ALL SELECT ls.note,l.target FROM desired_memory_link l JOIN desired_memory_link_set ls ON ls.id=l.id AND ls.rev=l.rev JOIN effective x ON x.id=ls.note AND x.rev=ls.rev AND x.desired=1) SELECT n.id,substr(n.title,1,512),substr(n.text,1,512),n.category,n.validity,n.deleted FROM edges l JOIN notes n ON n.id=l.note WHERE l.target=? AND (? IS NULL OR n.id>?) GROUP BY n.id ORDER BY n.id LIMIT 21",id.uuid(),after?.uuid(),after?.uuid()).use{c->buildList{while(c.moveToNext())add(MemoryHeader(c.getBlob(0).uuid(),c.text(1,"Без заголовка"),c.text(2,""),c.stringOrNull(3),c.stringOrNull(4),c.getInt(5)!=0))}}}
 fun forDayReview(day:String):List<MemoryHeader> = s.readSnapshot{
  // Sources are the live, visible USER messages with purpose `DAY_REVIEW` on `day`. Synced notes
  // with no open intent are combined with each note's newest open intent generation, unless its
  // latest open delete/restore says delete. Rows are oldest-updated first, with no text and
  // `deleted=false`.
  s.query("WITH day_sources AS (\n SELECT m.id FROM conversation_message m JOIN entity e ON e.id=m.id AND e.rev=m.rev\n WHERE m.day=? AND m.author='USER' AND m.purpose='DAY_REVIEW' AND NOT e.deleted AND NOT e.hidden\n ), synced AS (\n SELECT n.id,n.updated_ms,substr(n.title,1,512) title,n.category,n.validity\n FROM day_sources ds JOIN memory_note n ON n.source_target=ds.id JOIN entity e ON e.id=n.id AND e.rev=n.rev\n WHERE e.kind='memoryNote' AND NOT e.deleted AND NOT e.hidden\n AND NOT EXISTS(SELECT 1 FROM personal_intent i WHERE i.id=e.id AND i.kind='memoryNote' AND i.status NOT IN ('done','superseded'))\n UNION ALL\n SELECT n.id,n.updated_ms,substr(n.title,1,512) title,n.category,n.validity\n FROM personal_intent i LEFT JOIN entity e ON e.id=i.id AND e.kind='memoryNote'\n JOIN desired_memory_note n ON n.id=i.id AND n.rev=i.generation JOIN day_sources ds ON ds.id=n.source_target\n WHERE i.kind='memoryNote' AND i.status NOT IN ('done','superseded') AND NOT coalesce(e.hidden,0)\n AND NOT EXISTS(SELECT 1 FROM personal_intent j WHERE j.id=i.id AND j.kind='memoryNote' AND j.status NOT IN ('done','superseded') AND j.generation>i.generation)\n AND coalesce((SELECT CASE v.action WHEN 'delete' THEN 1 ELSE 0 END FROM personal_intent v WHERE v.id=i.id AND v.kind='memoryNote' AND v.generation<=i.generation AND v.action IN ('delete','restore') AND v.status NOT IN ('done','superseded') ORDER BY v.generation DESC LIMIT 1),e.deleted,0)=0\n ) SELECT id,title,category,validity FROM synced ORDER BY updated_ms ASC,id ASC",day).use { c -> buildList { while(c.moveToNext()) add(MemoryHeader(c.getBlob(0).uuid(),c.text(1,"Без заголовка"),"",c.stringOrNull(2),c.stringOrNull(3),false)) } }
 }
 fun past(p:MemoryPast):JSONObject=s.readSnapshot{
  val memoryNative=MemoryNative(s)
  // Imported revisions are returned as stored, without links.
  if(p.imported)return@readSnapshot memoryNative.read(p.id.uuid(),p.rev,"memoryRevision")
  val current=memoryNative.read(p.id.uuid(),p.rev,"memoryNote")
  // `check` throws if this revision is missing from `history`.
  val order=s.query("SELECT commit_no,ordinal FROM history WHERE id=? AND rev=?",p.id.uuid(),p.rev).use{check(it.moveToFirst());it.getLong(0) to it.getInt(1)}
  val link=MemoryStore.canonicalLinks(s,p.id).first.uuid()
  // Link set revision as of the note's commit, falling back to the earliest one
  val linkRev=s.query("SELECT rev FROM (SELECT rev,commit_no,ordinal FROM entity WHERE id=? UNION ALL SELECT rev,commit_no,ordinal FROM history WHERE id=?) WHERE (commit_no,ordinal)<=(?,?) ORDER BY commit_no DESC,ordinal DESC,rev DESC LIMIT 1",link,link,order.first,order.second+1).use{if(it.moveToFirst())it.getLong(0) else 0L}.let{if(it==0L)s.scalar("SELECT coalesce(min(rev),0) FROM memory_link_set WHERE id=?",link) else it}
  // Rev 0 means no link set exists even after the fallback, so `links` becomes an empty array.
  current.put("links",if(linkRev==0L)JSONArray()else memoryNative.read(link,linkRev,"memoryLinks").getJSONArray("links"))
  current}
 fun history(id:String):List<MemoryPast> = s.readSnapshot{
  val known=s.query("SELECT h.rev,h.deleted FROM history h WHERE h.id=? ORDER BY h.rev DESC LIMIT 20",id.uuid()).use{c->buildList{while(c.moveToNext())add(MemoryPast(id,c.getLong(0),false,"Редакция ${c.getLong(0)}"+if(c.getInt(1)!=0)" · удалена" else ""))}}
  // Known revisions come first, so with 15 known and 10 imported the list keeps all 15 known and
  // the newest 5 imported.
  val imported=s.query("SELECT m.id,m.rev,m.source_revision FROM memory_revision m JOIN entity e ON e.id=m.id AND e.rev=m.rev WHERE m.note=? ORDER BY m.changed_ms DESC,m.source_revision DESC LIMIT 20",id.uuid()).use{c->buildList{while(c.moveToNext())add(MemoryPast(c.getBlob(0).uuid(),c.getLong(1),true,"Исходная редакция ${if(c.isNull(2))"—" else c.getLong(2)}"))}}
  (known + imported).take(20)
 }
 /**
  * Null yields `empty`. Otherwise the blob is decoded as UTF-8 and passed through
  * `archivePreview`.
  */
 private fun Cursor.text(i:Int,empty:String)=if(isNull(i))empty else archivePreview(String(getBlob(i),Charsets.UTF_8))
 private fun Cursor.stringOrNull(i:Int)=if(isNull(i))null else getString(i)
 companion object {
  const val EFFECTIVE="WITH effective AS (\n SELECT e.id,e.rev,0 desired,e.deleted FROM entity e WHERE e.kind='memoryNote' AND NOT EXISTS(SELECT 1 FROM personal_intent i WHERE i.id=e.id AND i.kind='memoryNote' AND i.status NOT IN ('done','superseded'))\n UNION ALL SELECT i.id,i.generation,1,coalesce((SELECT CASE v.action WHEN 'delete' THEN 1 ELSE 0 END FROM personal_intent v WHERE v.id=i.id AND v.kind='memoryNote' AND v.generation<=i.generation AND v.action IN ('delete','restore') AND v.status NOT IN ('done','superseded') ORDER BY v.generation DESC LIMIT 1),e.deleted,0) FROM personal_intent i LEFT JOIN entity e ON e.id=i.id WHERE i.kind='memoryNote' AND i.status NOT IN ('done','superseded') AND NOT EXISTS(SELECT 1 FROM personal_intent j WHERE j.id=i.id AND j.generation>i.generation AND j.status NOT IN ('done','superseded'))\n ), notes AS (SELECT e.*,n.category,n.validity,n.title,n.text FROM effective e JOIN memory_note n ON n.id=e.id AND n.rev=e.rev WHERE e.desired=0 UNION ALL SELECT e.*,n.category,n.validity,n.title,n.text FROM effective e JOIN desired_memory_note n ON n.id=e.id AND n.rev=e.rev WHERE e.desired=1) "
  // Full-text prefix terms: at most 8 words, each as "word*", joined with OR
  fun terms(q:String)=Regex("[\\p{L}\\p{N}_]+").findAll(q).take(8).joinToString(" OR "){"\"${it.value}*\""}
 } }
