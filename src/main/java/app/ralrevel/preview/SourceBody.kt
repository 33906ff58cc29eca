/*
 * Builds a JSON view of one stored event revision, from either the current tables or their
 * desired_ copies, inside one read snapshot. The core row fills the common keys, a table chosen by
 * kind fills "details", and SourceExtras adds the rest. Every row carries a fields bitmask: a set
 * bit writes its key, using JSON null for an empty column, and a clear bit leaves the key out.
 */
package app.ralrevel.preview

import android.database.Cursor
import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject

internal class SourceBody(private val store: NativeStore) {
	/**
	 * Throws IllegalStateException when a core or detail row for this id and rev is missing, or
	 * when kind is not handled.
	 */
	fun read(id: ByteArray, rev: Long, kind: String, desired: Boolean = false): JSONObject =
		store.readSnapshot {
			// desired switches every table read here, and by SourceText and SourceExtras, to its
			// desired_ copy.
			val prefix = if (desired) "desired_" else ""; val value = JSONObject()
			// The NULL columns keep later indices fixed, since title and text come from
			// SourceText; each time spans two columns, so start uses 6 and 7.
			store.query("SELECT id,rev,fields,legacy_key,NULL,NULL,start_s,start_n,end_s,end_n,zone,origin,source_record,source_package,source_device,modified_s,modified_n,source_version,source_revision,updated_s,updated_n,received_s,received_n,start_offset,end_offset FROM ${prefix}core_event WHERE id=? AND rev=?",id,rev).use { c ->
				check(c.moveToFirst()); val bits = c.getLong(2)
				putField(bits,value,0,"legacyKey",if (c.isNull(3)) null else Base64.encodeToString(c.getBlob(3),Base64.NO_WRAP))
				putField(bits,value,1,"title",SourceText.read(store,"${prefix}core_event","title",id,rev))
				putField(bits,value,2,"text",SourceText.read(store,"${prefix}core_event","text",id,rev))
				putField(bits,value,3,"start",time(c,6))
				putField(bits,value,4,"end",time(c,8))
				putField(bits,value,5,"zone",if (c.isNull(10)) null else c.getString(10))
				putField(bits,value,6,"origin",text(c,11))
				putField(bits,value,7,"record",text(c,12))
				putField(bits,value,8,"package",text(c,13))
				putField(bits,value,9,"device",text(c,14))
				putField(bits,value,10,"modified",time(c,15))
				putField(bits,value,11,"sourceVersion",if (c.isNull(17)) null else c.getLong(17).toString())
				putField(bits,value,12,"sourceRevision",if (c.isNull(18)) null else c.getLong(18).toString())
				putField(bits,value,13,"updated",time(c,19))
				putField(bits,value,14,"received",time(c,21))
				putField(bits,value,15,"startOffset",if (c.isNull(23)) null else c.getInt(23))
				putField(bits,value,16,"endOffset",if (c.isNull(24)) null else c.getInt(24))
			}
			// Each detail table has its own mask. Sleep bit 0 loads the ordered stages. For meals,
			// 480 covers bits 5 to 8; if any is set while photos, items, analysis or
			// additional_analyses holds data, the read throws source_meal_children, and bits 0 to
			// 4 give hex calories to portionGrams. For calendars, name and location come from
			// SourceText and color is an int.
			val details = when(kind){
				"mindfulness" -> HealthNative.readMindfulness(store,prefix,id,rev)
				"plannedExercise" -> HealthNative.readPlanned(store,prefix,id,rev)
				"exercise" -> store.query("SELECT fields,exercise_type,laps,manual_workout FROM ${prefix}exercise_event WHERE id=? AND rev=?",id,rev).use{c->
					check(c.moveToFirst()); JSONObject().also{ o->
						if(c.getLong(0) and 1L!=0L) o.put("exerciseType",if(c.isNull(1)) JSONObject.NULL else c.getInt(1))
						// Bits 1, 2 and 4 gate exerciseType, laps and manualWorkout; a null parent
						// column gives JSON null instead of child rows.
						if(c.getLong(0) and 2L!=0L) o.put("laps",if(c.isNull(2)) JSONObject.NULL else children("${prefix}exercise_lap",id,rev,lap=true))
						// Meters and calories use bits 0 and 1 of the manual row's own mask and
						// are hex-encoded.
						if(c.getLong(0) and 4L!=0L) o.put("manualWorkout",if(c.isNull(3)) JSONObject.NULL else store.query("SELECT fields,meters,calories FROM ${prefix}exercise_manual WHERE id=? AND rev=?",id,rev).use{m->check(m.moveToFirst());JSONObject().also{mo->listOf("meters","calories").forEachIndexed{i,k->if(m.getLong(0) and (1L shl i)!=0L)mo.put(k,if(m.isNull(i+1)) JSONObject.NULL else bits(m.getLong(i+1)))}}})
					}
				}
				"sleep" -> store.query("SELECT fields,stages FROM ${prefix}sleep_event WHERE id=? AND rev=?",id,rev).use{c->check(c.moveToFirst());JSONObject().also{if(c.getLong(0) and 1L!=0L)it.put("stages",if(c.isNull(1)) JSONObject.NULL else children("${prefix}sleep_stage",id,rev,lap=false))}}
				"meal" -> store.query("SELECT fields,meal FROM ${prefix}meal_event WHERE id=? AND rev=?",id,rev).use{c->check(c.moveToFirst());JSONObject().also{if(c.getLong(0) and 1L!=0L)it.put("meal",if(c.isNull(1)) JSONObject.NULL else store.query("SELECT fields,calories,protein,fat,carbs,portion_grams,photos,items,analysis,additional_analyses FROM ${prefix}meal_nutrition WHERE id=? AND rev=?",id,rev).use{m->check(m.moveToFirst());if(m.getLong(0) and 480L!=0L&&listOf(6,7,8,9).any{i->!m.isNull(i)})throw IllegalStateException("source_meal_children");JSONObject().also{mo->listOf("calories","protein","fat","carbs","portionGrams").forEachIndexed{i,k->if((1L shl i) and m.getLong(0)!=0L)mo.put(k,if(m.isNull(i+1)) JSONObject.NULL else bits(m.getLong(i+1)))}}})}}
				"calendar" -> store.query("SELECT fields,calendar FROM ${prefix}calendar_event WHERE id=? AND rev=?",id,rev).use{c->check(c.moveToFirst());JSONObject().also{if(c.getLong(0) and 1L!=0L)it.put("calendar",if(c.isNull(1)) JSONObject.NULL else store.query("SELECT fields,calendar_id,NULL,color,NULL,all_day_start,all_day_end FROM ${prefix}calendar_detail WHERE id=? AND rev=?",id,rev).use{d->check(d.moveToFirst());JSONObject().also{o->listOf("id","name","color","location","allDayStart","allDayEnd").forEachIndexed{i,k->if(d.getLong(0) and (1L shl i)!=0L)o.put(k,if(k in setOf("name","location"))SourceText.read(store,"${prefix}calendar_detail",k,id,rev) ?: JSONObject.NULL else if(d.isNull(i+1))JSONObject.NULL else if(k=="color")d.getInt(i+1) else text(d,i+1))}}})}}
				else -> error("source_kind")
			}
			// SourceExtras writes into the finished object after type and details are set.
			value.put("type",kind).put("details",details); SourceExtras(store, desired).read(id, rev, value); value
		}
	// Writes the key only when its bit is set in the field mask; a missing value becomes JSON null.
	private fun putField(bits: Long, value: JSONObject, bit: Int, key: String, item: Any?) { if (bits and (1L shl bit)!=0L) value.put(key,item ?: JSONObject.NULL) }
	/**
	 * Decodes the blob with the platform default charset.
	 */
	private fun text(cursor: Cursor, index: Int) = if (cursor.isNull(index)) null else String(cursor.getBlob(index))
	/**
	 * s is the long at index as a decimal string and n the int at index+1; e.g. time(c,19) reads
	 * updated_s and updated_n.
	 */
	private fun time(cursor: Cursor, index: Int) = if (cursor.isNull(index)) null else json("s" to cursor.getLong(index).toString(),"n" to cursor.getInt(index+1))
	// Unsigned 64-bit value as 16 hex digits.
	private fun bits(value: Long) = java.lang.Long.toUnsignedString(value,16).padStart(16,'0')
	/**
	 * An empty child table gives an empty array. Bits 0, 1 and 2 of each row gate start, end and
	 * the last column: hex meters for laps, an int stage otherwise.
	 */
	private fun children(table: String, id: ByteArray, rev: Long, lap: Boolean): JSONArray = JSONArray().also { array -> store.query("SELECT fields,start_s,start_n,end_s,end_n,${if(lap)"meters" else "stage"} FROM $table WHERE id=? AND rev=? ORDER BY position",id,rev).use{c->while(c.moveToNext()) array.put(JSONObject().also{o->if(c.getLong(0) and 1L!=0L)o.put("start",if(c.isNull(1)) JSONObject.NULL else json("s" to c.getLong(1).toString(),"n" to c.getInt(2)));if(c.getLong(0) and 2L!=0L)o.put("end",if(c.isNull(3)) JSONObject.NULL else json("s" to c.getLong(3).toString(),"n" to c.getInt(4)));if(c.getLong(0) and 4L!=0L)o.put(if(lap)"meters" else "stage",if(c.isNull(5)) JSONObject.NULL else if(lap)bits(c.getLong(5)) else c.getInt(5))})} }
}
