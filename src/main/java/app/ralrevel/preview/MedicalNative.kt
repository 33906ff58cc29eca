/*
 * Stores medical documents as byte columns of medical_document and reads them back in bounded,
 * strictly decoded UTF-8 pieces for preview screens. All reads run in store.readSnapshot, and all
 * but page first call checkAddress, which rejects an address whose scope differs from the current
 * sync snapshot or whose revision row is gone. raw and size work in byte offsets, so each cut is
 * trimmed or moved to a character boundary before it is decoded.
 */
package app.ralrevel.preview

import android.database.Cursor
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import kotlin.text.Charsets
import org.json.JSONObject

class MedicalNative(private val store:NativeStore){companion object{
        /**
         * These are parallel lists: column() maps a JSON key to the column at the same index, so
         * both lists must keep the same order.
         */
        val fields=listOf("sourceKey","category","categoryLabel","title","sourceId","sourceName","sourcePackage","sourceDate","fhirType","json")
        val columns=listOf("source_key","category","category_label","title","source_id","source_name","source_package","source_date","fhir_type","json")
        const val MAX=256L*1024*1024
        /**
         * Bytes per span page; a 20000-byte value gives (20000+8187)/8188 = 3 pages.
         */
        const val STRIDE=8188}
    /**
     * receivedAt must be a numeric string and sourceDeleted a boolean, or org.json throws before
     * the insert.
     */
    fun put(id:ByteArray,rev:Long,b:JSONObject){store.insert("medical_document","id,rev,"+columns.joinToString(",")+",received_at,source_deleted",listOf(id,rev)+fields.map{bytes(b,it)}+listOf(b.getString("receivedAt").toLong(),b.getBoolean("sourceDeleted")))}
    /**
     * Without a sync row the scope is "local".
     */
    private fun scope()=(store.query("SELECT snapshot FROM sync WHERE singleton=1") as Cursor).use{if(it.moveToFirst())uuid(it.getBlob(0)) else "local"}
    /**
     * Exactly one row must match id, rev and an entity of kind medicalDocument.
     */
    private fun checkAddress(a:MedicalAddress){if(a.scope!=scope())throw IllegalStateException("medical_scope_changed");if(store.scalar("SELECT count(*) FROM medical_document m JOIN entity e USING(id) WHERE m.id=? AND m.rev=? AND e.kind='medicalDocument'",uuid(a.id),a.rev)!=1L)throw IllegalStateException("medical_revision_missing")}
    private fun column(field:String)=columns[fields.indexOf(field).also{require(it>=0)}]
    /**
     * SQLite substr is 1-based and counts bytes on a BLOB, hence start+1; a zero count skips the
     * query.
     */
    private fun raw(a:MedicalAddress,col:String,start:Int,count:Int):ByteArray{if(count==0)return ByteArray(0);return(store.query("SELECT substr($col,?,?) FROM medical_document WHERE id=? AND rev=?",start+1,count,uuid(a.id),a.rev) as Cursor).use{check(it.moveToFirst());it.getBlob(0)}}
    /**
     * null means the column is NULL, distinct from an empty value; lengths above MAX fail check.
     */
    private fun size(a:MedicalAddress,col:String):Int?=(store.query("SELECT length($col) FROM medical_document WHERE id=? AND rev=?",uuid(a.id),a.rev) as Cursor).use{check(it.moveToFirst());if(it.isNull(0))null else it.getLong(0).also{v->check(v in 0..MAX)}.toInt()}
    private fun decode(b:ByteArray):String=Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(b)).toString()
    /**
     * Keyset paging: up to 20 rows with id after the given one, joined on both id and rev so only
     * the revision matching the entity row appears and deleted entities are skipped. The title is
     * cut at 160 bytes and the other labels at 100.
     */
    fun page(after:String?=null):List<MedicalHeader> = store.readSnapshot{val snapshotScope=scope();(store.query("SELECT m.id,m.rev,substr(m.title,1,160),substr(m.category_label,1,100),substr(m.source_name,1,100),m.received_at,m.source_deleted FROM medical_document m JOIN entity e ON e.id=m.id AND e.rev=m.rev WHERE NOT e.deleted AND (? IS NULL OR m.id>?) ORDER BY m.id LIMIT 20",after?.let(::uuid),after?.let(::uuid))as Cursor).use{buildList{while(it.moveToNext())add(MedicalHeader(MedicalAddress(uuid(it.getBlob(0)),it.getLong(1),snapshotScope),previewText(it,2),previewText(it,3),previewText(it,4),it.getLong(5),it.getInt(6)!=0))}}}
    // Drops trailing bytes until the truncated blob decodes as valid UTF-8
    private fun previewText(cursor:Cursor,column:Int):String{val bytes=cursor.getBlob(column);var safe=bytes.size;while(safe>0&&runCatching{decode(bytes.copyOf(safe));false}.getOrDefault(true))safe--;return decode(bytes.copyOf(safe)).replace("\u0000","\\0")+if(bytes.size>=if(column==2)160 else 100)"\u2026" else ""}
    fun header(a:MedicalAddress):MedicalHeader = store.readSnapshot {
        checkAddress(a)
        (store.query("SELECT received_at,source_deleted FROM medical_document WHERE id=? AND rev=?",uuid(a.id),a.rev) as Cursor).use{check(it.moveToFirst());MedicalHeader(a,"","","",it.getLong(0),it.getInt(1)!=0)}
    }
    fun span(a:MedicalAddress,field:String,page:Int):MedicalSpan = store.readSnapshot {
        checkAddress(a);val col=column(field);val size=size(a,col)
        if(size==null)return@readSnapshot MedicalSpan(null,0,1,0,0,0,null)
        // Both ends go through boundary, so page n ends exactly where page n+1 starts and pages
        // neither overlap nor leave gaps; for size 20000, page 1 spans 8188 to 16376 before
        // adjustment.
        val pages=maxOf(1,(size+STRIDE-1)/STRIDE);require(page in 0 until pages);val a1=boundary(size,a,col,page*STRIDE);val a2=boundary(size,a,col,minOf(size,(page+1)*STRIDE));val r=raw(a,col,a1,a2-a1);check(r.size==a2-a1);MedicalSpan(decode(r),page,pages,a1,a2,size,sha(r))
    }
    // Moves the offset forward past UTF-8 continuation bytes so a span never starts mid-character
    private fun boundary(size:Int,a:MedicalAddress,col:String,offset:Int):Int{if(offset>=size)return size;val b=raw(a,col,offset,minOf(4,size-offset));var i=0;while(i<b.size&&(b[i].toInt()and 0xc0)==0x80)i++;return offset+i}
    fun content(a:MedicalAddress):List<Pair<String,String>>? = store.readSnapshot {
        checkAddress(a)
        val size=size(a,"json")
        // JSON that is NULL or over 32768 bytes is not parsed and gives null.
        if(size==null||size>32768)return@readSnapshot null
        val document=medicalFhir(decode(raw(a,"json",0,size)))
        document
    }
    fun details(a:MedicalAddress):List<Pair<String,String>> = store.readSnapshot {
        checkAddress(a)
        listOf("categoryLabel","title","sourceName","sourceDate","fhirType").map{
            val col=column(it);val size=size(a,col)
            // Keeps at most 160 bytes, trimmed to valid UTF-8; a 500-byte title shows its start
            // and then "… (500 bytes)".
            it to medicalDisplay(size?.let{s->val bytes=raw(a,col,0,minOf(160,s));var safe=bytes.size;while(safe>0&&runCatching{decode(bytes.copyOf(safe));false}.getOrDefault(true))safe--;decode(bytes.copyOf(safe))+if(s>safe)"\u2026 ($s bytes)" else ""})
        }
    }
    /**
     * Up to 20 revisions below before, newest first; pass the last one back as before to get the
     * next page.
     */
    fun versions(a:MedicalAddress,before:Long=Long.MAX_VALUE):List<Long> = store.readSnapshot{checkAddress(a);(store.query("SELECT rev FROM medical_document WHERE id=? AND rev<? ORDER BY rev DESC LIMIT 20",uuid(a.id),before) as Cursor).use{buildList{while(it.moveToNext())add(it.getLong(0))}}}
}

/**
 * Returns null for unparsable JSON, a missing resourceType or a type outside the seven mapped
 * ones.
 */
fun medicalFhir(raw:String):List<Pair<String,String>>?{
 return runCatching{
  val j=JSONObject(raw); val type=j.getString("resourceType")
  val names=mapOf("Observation" to "Наблюдение","Condition" to "Состояние","DiagnosticReport" to "Результат исследования","MedicationRequest" to "Назначение","Immunization" to "Вакцинация","AllergyIntolerance" to "Аллергия","Procedure" to "Процедура")
  val kind=names[type]?:return null
  buildList{
   add("Документ" to kind)
   listOf("status" to "Сохранённый статус","effectiveDateTime" to "Дата документа","issued" to "Выпущен","recordedDate" to "Записан","occurrenceDateTime" to "Дата").forEach{(key,label)->
    if(j.opt(key) is String) add(label to j.getString(key))
   }
   listOf("code","medicationCodeableConcept","vaccineCode").forEach{key->
    j.optJSONObject(key)?.let{code->
     code.optString("text").takeIf{it.isNotEmpty()}?.let{add("Название" to it)}
     code.optJSONArray("coding")?.let{coding->
      for(i in 0 until minOf(coding.length(),12)){
       val item=coding.optJSONObject(i)?:continue
       val value=listOf("display","code","system").mapNotNull{item.optString(it).takeIf{s->s.isNotEmpty()}}.joinToString(" · ")
       add("Код документа" to value)
      }
     }
    }
   }
   j.optJSONObject("valueQuantity")?.let{add("Сохранённое значение" to "${it.opt("value")?.toString().orEmpty()} ${it.optString("unit")}")}
   if(j.opt("valueString") is String) add("Сохранённое значение" to j.getString("valueString"))
   if(j.opt("conclusion") is String) add("Заключение документа" to j.getString("conclusion"))
   j.optJSONArray("note")?.let{notes->for(i in 0 until minOf(notes.length(),12)){notes.optJSONObject(i)?.optString("text")?.let{add("Примечание документа" to it)}}}
  }
 }.getOrNull()
}

/**
 * null and empty text get distinct labels, and NUL, BOM and carriage return are shown as escapes.
 */
fun medicalDisplay(text:String?):String=when{
 text==null -> "NULL · значение отсутствует"
 text.isEmpty() -> "Пустая строка"
 else -> text.replace("\u0000","\\u0000").replace("\uFEFF","\\uFEFF").replace("\r","\\r")
}
