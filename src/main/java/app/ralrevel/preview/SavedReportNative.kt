/*
 * Stores and loads saved reports as one row per id and revision in saved_report, plus one
 * saved_report_target row per entry of the document's sources array. put writes the row by walking
 * the parallel fields and columns lists, converting each value according to the blobs, longs and
 * booleans sets. read reverses this: it first checks the summed size of all blob columns against
 * MAX, then reads the scalar columns in one query and each blob column through text in 32 KiB
 * pieces.
 */
package app.ralrevel.preview

import org.json.JSONObject

class SavedReportNative(private val s: NativeStore) {
  companion object {
    const val MAX = 256L * 1024 * 1024
    /**
     * fields and columns are parallel lists matched by index, 31 entries each, so any addition
     * must go into both at the same position.
     */
    val fields = listOf("sourceKey","period","startDay","endDay","through","zone","language","createdAt","state","ownerId","sourceRevision","snapshotJson","planJson","resultHash","preparedDays","uploadedParts","currentSlide","viewed","ackPending","cancelPending","retryId","clarificationsJson","previousId","errorCode","serverVersion","sourceChanged","previousTarget","previousStatus","previousDepth","documentStatus","document")
    val columns = listOf("source_key","period","start_day","end_day","through","zone","language","created_at","state","owner_id","source_revision","snapshot_json","plan_json","result_hash","prepared_days","uploaded_parts","current_slide","viewed","ack_pending","cancel_pending","retry_id","clarifications_json","previous_id","error_code","server_version","source_changed","previous_target","previous_status","previous_depth","document_status","document")
    val blobs = setOf("serverVersion","errorCode","resultHash","ownerId","planJson","previousId","sourceRevision","retryId","document","snapshotJson","clarificationsJson","sourceKey")
    val longs = setOf("previousDepth","through","createdAt","currentSlide","preparedDays","uploadedParts")
    val booleans = setOf("viewed","sourceChanged","ackPending","cancelPending")
  }
  fun put(id: ByteArray, rev: Long, b: JSONObject) {
    val values = mutableListOf<Any?>(id, rev); fields.forEach { field -> values += when {
      // Null values are checked first, and document is handled before the generic blob case even
      // though it is also in blobs, so it is stored as canonical JSON bytes.
      b.isNull(field) -> null; field=="document" -> ReportJson.canonical(b.getJSONObject(field)).toByteArray()
      // Long fields arrive as strings and are parsed here; read turns them back into strings.
      field in blobs -> bytes(b, field); field in longs -> b.getString(field).toLong(); field in booleans -> b.getBoolean(field); field=="previousTarget" -> uuid(b.getString(field)); else -> b.getString(field) } }
    s.insert("saved_report", "id,rev,${columns.joinToString(",")}", values)
    // ordinal is the source's index in the array, so targets keep their document order.
    b.getJSONObject("document").getJSONArray("sources").objects().forEachIndexed { ordinal, source -> s.insert("saved_report_target", "id,rev,ordinal,source_key,day,kind,target,status", listOf(id, rev, ordinal, bytes(source,"key"), nullable(source,"day"), source.getString("kind"), nullable(source,"target")?.let(::uuid), source.getString("status"))) }
  }
  // Reads a blob column in 32 KiB chunks and decodes it as UTF-8.
  fun text(id: ByteArray, rev: Long, column: String): String = s.readSnapshot { require(column in columns && fields[columns.indexOf(column)] in blobs); val n = s.scalar("SELECT length($column) FROM saved_report WHERE id=? AND rev=?", id, rev); check(n in 0..MAX); val b = ByteArray(n.toInt()); var off = 0; while (off < b.size) { val take = minOf(32 * 1024, b.size - off); val part = s.query("SELECT substr($column,?,?) FROM saved_report WHERE id=? AND rev=?", off + 1, take, id, rev).use { c -> check(c.moveToFirst()); c.getBlob(0) }; check(part.size==take); part.copyInto(b, off); off += take }; String(b) }
  fun read(id: ByteArray, rev: Long): JSONObject = s.readSnapshot {
    // coalesce makes a null blob count as zero, so the sum stays numeric.
    val payload = fields.zip(columns).filter{it.first in blobs}.joinToString("+"){ "coalesce(length(${it.second}),0)" }
    check(s.scalar("SELECT $payload FROM saved_report WHERE id=? AND rev=?", id, rev)<=MAX)
    // names and sql are filtered by the same test in fields order, so cursor index i matches
    // names[i].
    val o = json("type" to "savedReport"); val names = fields.filterNot{it in blobs}; val sql = columns.filterIndexed{i,_->fields[i] !in blobs}.joinToString(",")
    s.query("SELECT $sql FROM saved_report WHERE id=? AND rev=?", id, rev).use { c -> check(c.moveToFirst()); names.forEachIndexed{i,f->o.put(f, when{c.isNull(i)->JSONObject.NULL; f=="previousTarget"->uuid(c.getBlob(i)); f in booleans->c.getInt(i)!=0; f in longs->c.getLong(i).toString(); else->c.getString(i)})} }
    // Blob columns are read separately in chunks.
    blobs.forEach{ o.put(it, if(it=="document") ReportJson.parse(text(id,rev,"document")) else text(id,rev,columns[fields.indexOf(it)])) }; o }
}
