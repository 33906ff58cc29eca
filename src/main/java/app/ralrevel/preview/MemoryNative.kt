/*
 * Stores and reloads memory records of four kinds (notes, revisions, link sets, receipts) as rows
 * in a NativeStore, under a table name that can carry a desired or draft prefix. put flattens a
 * JSON body into a main row plus ordered tag and link child rows keyed by id and rev, and read
 * rebuilds the same JSON shape from those rows. size estimates stored bytes from SQL length sums,
 * and read calls it first so it can refuse bodies over MAX. Large text columns come back through
 * text, which pulls them in chunks.
 */
package app.ralrevel.preview

import org.json.JSONArray
import org.json.JSONObject

class MemoryNative(private val s: NativeStore) {
    companion object {
        /**
         * MAX is 256 MiB (268,435,456 bytes). It caps the canonical JSON on write, the estimate
         * from size on read, and each single text column.
         */
        const val MAX = 256L * 1024 * 1024
        fun table(kind: String) = when (kind) { "memoryNote" -> "memory_note"; "memoryRevision" -> "memory_revision"; "memoryLinks" -> "memory_link_set"; "memoryReceipt" -> "memory_receipt_archive"; else -> error("memory_kind") }
        val fields = listOf("sourceKey","title","text","evidence","day","updatedAt","originalDeleted","category","scope","validity","sourceId","sourceTarget","sourceStatus","sourceRevision","textKey","rawTagsJson")
        /**
         * fields and columns are parallel lists, so the JSON key at index i is stored in the
         * column at the same index. Both lists must change together.
         */
        val columns = listOf("source_key","title","text","evidence","day","updated_ms","original_deleted","category","scope","validity","source_id","source_target","source_status","source_revision","text_key","raw_tags_json")
        /**
         * Keys in blobs are written as bytes and read back through the chunked text reader. All
         * other fields travel in one plain SELECT.
         */
        val blobs = setOf("sourceKey","title","text","evidence","sourceId","textKey","rawTagsJson")
    }
    fun put(id: ByteArray, rev: Long, b: JSONObject, prefix: String = "") {
        // The prefix check limits interpolated table names to three known variants. An unknown
        // type makes table throw before any insert happens.
        require(prefix == "" || prefix == "desired_" || prefix == "draft_"); if (canonical(b).toByteArray().size.toLong() > MAX) throw java.lang.IllegalArgumentException("memory_body_bytes"); val t = b.getString("type"); val data = prefix + table(t)
        // For notes and revisions, names and values must stay aligned: id, rev, the sixteen mapped
        // fields, then source_context (null is appended when sourceContext is absent). Revisions
        // add note, raw_snapshot and changed_ms at the end. Timestamps arrive as decimal strings
        // and are stored as Long. Each tag goes into its own row with its array index as ordinal,
        // which read uses to restore the order.
        if (t == "memoryNote" || t == "memoryRevision") { var names = listOf("id","rev") + columns + "source_context"; var values = mutableListOf<Any?>(id, rev) + fields.map { if(b.isNull(it)) null else if(it in blobs) bytes(b,it) else if(it=="sourceTarget") uuid(b.getString(it)) else if(it=="updatedAt" || it=="sourceRevision") b.getString(it).toLong() else if(it=="originalDeleted") b.getBoolean(it) else b.getString(it) } + b.optJSONObject("sourceContext")?.let { canonical(it).toByteArray() }; if(t=="memoryRevision"){names=names+listOf("note","raw_snapshot","changed_ms"); values+=listOf(uuid(b.getString("note")),bytes(b,"rawSnapshot"),b.getString("changedAt").toLong())}; s.insert(data,names.joinToString(","),values); val tags=b.getJSONArray("tags"); val table=prefix+if(t=="memoryNote")"memory_tag" else "memory_revision_tag"; for(i in 0 until tags.length())s.insert(table,"id,rev,ordinal,value",listOf(id,rev,i,tags.getString(i).toByteArray())) }
        // A link set gets a main row holding only its note. Both link sets and revisions store
        // each link with its index as ordinal, and a missing target is stored as null.
        if(t=="memoryLinks")s.insert(data,"id,rev,note",listOf(id,rev,uuid(b.getString("note")))); if(t=="memoryLinks"||t=="memoryRevision"){ val table=prefix+if(t=="memoryLinks")"memory_link" else "memory_revision_link"; objects(b.getJSONArray("links")).forEachIndexed{i,l->val target=l.nullable("target");s.insert(table,"id,rev,ordinal,target_key,target,relation,evidence",listOf(id,rev,i,bytes(l,"targetKey"),target?.let{uuid(it)},l.getString("relation"),bytes(l,"evidence")))}}
        if(t=="memoryReceipt")s.insert(data,"id,rev,source_key,output,created_ms",listOf(id,rev,bytes(b,"sourceKey"),bytes(b,"output"),b.getString("createdAt").toLong()))
    }
    /**
     * The estimate adds the stored byte lengths of variable columns plus fixed overheads of 64 per
     * tag and 256 per link. For example, a note whose blob columns total 1,000 bytes, with tags
     * "a" and "bc", yields 1000 + (1+64) + (2+64) = 1131. Link sets have no main-row columns, so
     * their expression is just "0".
     */
    fun size(id: ByteArray, rev: Long, kind: String, prefix: String = ""): Long { val t=prefix+table(kind); var names = when(kind){"memoryReceipt"->listOf("source_key","output"); "memoryLinks"->emptyList(); else->columns.filterIndexed{i,_->fields[i] in blobs}+(if(kind=="memoryRevision")listOf("raw_snapshot") else emptyList())}; if(kind=="memoryNote"||kind=="memoryRevision")names=names+"source_context"; val expr=names.joinToString("+"){"coalesce(length($it),0)"}.ifEmpty{"0"}; var n=s.scalar("SELECT $expr FROM $t WHERE id=? AND rev=?",id,rev); if(kind=="memoryNote"||kind=="memoryRevision") n+=s.scalar("SELECT coalesce(sum(length(value)+64),0) FROM ${prefix + if(kind=="memoryNote")"memory_tag" else "memory_revision_tag"} WHERE id=? AND rev=?",id,rev); if(kind=="memoryLinks"||kind=="memoryRevision") n+=s.scalar("SELECT coalesce(sum(coalesce(length(target_key),0)+length(relation)+coalesce(length(evidence),0)+256),0) FROM ${prefix + if(kind=="memoryLinks")"memory_link" else "memory_revision_link"} WHERE id=? AND rev=?",id,rev); return n }
    /**
     * Returns null when the column is SQL NULL. A non-null ord selects one child row by its
     * ordinal.
     */
    private fun text(table: String, col: String, id: ByteArray, rev: Long, ord: Int? = null): String? {
        val filter = "id=? AND rev=?" + if (ord == null) "" else " AND ordinal=?"
        val anyArgs: Array<Any> = if (ord == null) arrayOf(id, rev) else arrayOf(id, rev, ord)
        // The check fails if no row matches the filter.
        val len = s.query("SELECT length($col) FROM $table WHERE $filter", *anyArgs).use { c -> check(c.moveToFirst()); if (c.isNull(0)) null else c.getLong(0) } ?: return null
        if (len < 0 || len > MAX) throw java.lang.IllegalStateException("memory_text_bytes")
        // Large values are read in fixed-size substr chunks rather than in one cursor row
        val out = ByteArray(len.toInt()); var off = 0; val chunk = 32 * 1024
        // substr is 1-based, hence off + 1. A 70,000-byte value is read as 32,768, then 32,768,
        // then 4,464 bytes.
        while (off < out.size) {
            val w = minOf(chunk, out.size - off)
            // The substr arguments are spread before the filter arguments because their
            // placeholders come first in the SQL.
            val part = s.query("SELECT substr($col,?,?) FROM $table WHERE $filter", *arrayOf(off + 1, w), *anyArgs).use { c -> check(c.moveToFirst()); c.getBlob(0) }
            // A chunk shorter than requested fails the check rather than leaving zero bytes in the
            // output.
            check(part.size == w); part.copyInto(out, off); off += w
        }
        return String(out)
    }
    /**
     * Everything runs inside s.readSnapshot, and size is checked first so that oversized records
     * fail before any text is loaded. Plain fields come from one row, blob fields come through
     * text, and timestamps go back out as strings. Tag and link queries fetch up to 1025 rows so
     * the check can detect more than 1024. clearDraft deletes the draft tag, link, link-set and
     * note rows for the id.
     */
    fun read(id: ByteArray, rev: Long, kind: String, prefix: String = ""): JSONObject = s.readSnapshot{val size=size(id,rev,kind,prefix); if(size > MAX) throw java.lang.IllegalStateException("memory_body_bytes"); val t=prefix+table(kind); val o=json("type" to kind); if(kind=="memoryReceipt"){s.query("SELECT created_ms FROM $t WHERE id=? AND rev=?",id,rev).use{check(it.moveToFirst());o.put("createdAt",it.getLong(0).toString())};o.put("sourceKey",text(t,"source_key",id,rev)?:JSONObject.NULL);o.put("output",text(t,"output",id,rev)?:JSONObject.NULL);return@readSnapshot o};if(kind=="memoryNote"||kind=="memoryRevision"){val names=fields.filter{it !in blobs};val cols=fields.indices.filter{fields[it] !in blobs}.map{columns[it]};s.query("SELECT ${cols.joinToString(",")} FROM $t WHERE id=? AND rev=?",id,rev).use{c->check(c.moveToFirst());names.forEachIndexed{i,n->o.put(n,when{c.isNull(i)->JSONObject.NULL;n=="sourceTarget"->uuid(c.getBlob(i));n=="originalDeleted"->c.getInt(i)!=0;n=="updatedAt"||n=="sourceRevision"->c.getLong(i).toString();else->c.getString(i)})}};fields.forEachIndexed{i,n->if(n in blobs)o.put(n,text(t,columns[i],id,rev)?:JSONObject.NULL)};o.put("sourceContext",text(t,"source_context",id,rev)?.let{JSONObject(it)}?:JSONObject.NULL);val table=prefix+if(kind=="memoryNote")"memory_tag" else "memory_revision_tag";val tags=JSONArray();val ordinals=s.query("SELECT ordinal FROM $table WHERE id=? AND rev=? ORDER BY ordinal LIMIT 1025",id,rev).use{buildList{while(it.moveToNext())add(it.getInt(0))}};check(ordinals.size<=1024);for(ord in ordinals)tags.put(text(table,"value",id,rev,ord));o.put("tags",tags);if(kind=="memoryRevision")s.query("SELECT note,changed_ms FROM $t WHERE id=? AND rev=?",id,rev).use{c->check(c.moveToFirst());o.put("note",uuid(c.getBlob(0)));o.put("changedAt",c.getLong(1).toString());o.put("rawSnapshot",text(t,"raw_snapshot",id,rev)?:JSONObject.NULL)}};if(kind=="memoryLinks")s.query("SELECT note FROM $t WHERE id=? AND rev=?",id,rev).use{c->check(c.moveToFirst());o.put("note",uuid(c.getBlob(0)))};if(kind=="memoryLinks"||kind=="memoryRevision"){val table=prefix+if(kind=="memoryLinks")"memory_link" else "memory_revision_link";val links=JSONArray();val records=s.query("SELECT ordinal,target,relation FROM $table WHERE id=? AND rev=? ORDER BY ordinal LIMIT 1025",id,rev).use{buildList{while(it.moveToNext()){val index=it.getInt(0);val nested=if(it.isNull(1))null else uuid(it.getBlob(1));add(Triple(index,nested,it.getString(2)))}}};check(records.size<=1024);for((index,nested,relation) in records)links.put(json("targetKey" to text(table,"target_key",id,rev,index),"target" to nested,"relation" to relation,"evidence" to text(table,"evidence",id,rev,index))) ;o.put("links",links)};o};fun clearDraft(id: ByteArray){for(t in listOf("draft_memory_tag","draft_memory_link","draft_memory_link_set","draft_memory_note"))s.exec("DELETE FROM $t WHERE id=?",id)}
}
