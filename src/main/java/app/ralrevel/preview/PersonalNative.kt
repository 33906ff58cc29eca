/*
 * Stores personal records and manual measurements in NativeStore tables, and reads them back as
 * JSON. The table prefix depends on whether the record is the desired copy or the current one. put
 * maps a JSON body to columns, and read rebuilds the same shape from one row. Both dispatch some
 * types to other native classes. Reads run inside readSnapshot, so the row query and the
 * SourceText lookups see the same state. Real numbers travel as 16-digit hex strings of their IEEE
 * bit patterns.
 */
package app.ralrevel.preview

import android.database.Cursor
import android.util.Base64
import java.nio.ByteBuffer
import java.nio.CharBuffer
import org.json.JSONObject

class PersonalNative(private val store:NativeStore) {
    fun put(id:ByteArray, rev:Long, b:JSONObject, desired:Boolean = false) {
        // Settings go to SettingsNative before the type is used to build a table name.
        if (b.getString("type") == "settings") return SettingsNative(store).put(id, rev, b, desired)
        val type = b.getString("type")
        val table = (if (desired) "desired_" else "personal_") + type
        // Every table shares these four leading columns. sourceKey arrives as Base64 and is stored
        // as bytes. A missing sourceKey or sourceRevision becomes SQL NULL.
        val common = mutableListOf<Any?>(id, rev, nullable(b, "sourceKey")?.let{ Base64.decode(it, Base64.DEFAULT) }, longOrNull(b, "sourceRevision"))
        // Height and weight are stored as the raw long bits parsed by realBits, not as doubles.
        if (type == "profile") store.insert(table, "id,rev,source_key,source_revision,sex,birth_date,height_bits,weight_bits,onboarding", common + listOf(bytes(b, "sex"), nullable(b, "birthDate"), b.realBits("height"), b.realBits("weight"), b.getBoolean("onboarding")))
        else store.insert(table, "id,rev,source_key,source_revision,text,period,start_day,end_day,completed", common + listOf(bytes(b, "text"), b.getString("period"), b.getString("start"), b.getString("end"), b.getBoolean("completed")))
    }
    /**
     * The delegated kinds are checked first. Only profile and the remaining kinds read their own
     * personal_ or desired_ table, and a missing row raises personal_revision_missing.
     */
    fun read(id:ByteArray, rev:Long, kind:String, desired:Boolean = false):JSONObject = store.readSnapshot {
        if (kind == "boundary") return@readSnapshot DayWindowStore(store).native(id, rev, desired)
        if (kind.startsWith("memory")) return@readSnapshot MemoryNative(store).read(id, rev, kind, if (desired) "desired_" else "")
        if (kind == "dayReview" || kind == "message") return@readSnapshot ReviewNative(store).read(id, rev, kind, desired)
        if (kind == "settings") return@readSnapshot SettingsNative(store).read(id, rev, desired)
        val table = (if (desired) "desired_" else "personal_") + kind
        (store.query("SELECT ${if (kind == "profile") "source_key,source_revision,NULL,birth_date,height_bits,weight_bits,onboarding" else "source_key,source_revision,NULL,period,start_day,end_day,completed"} FROM $table WHERE id=? AND rev=?", id, rev) as Cursor).use { c ->
            if (!c.moveToFirst()) error("personal_revision_missing")
            // sourceRevision is returned as a decimal string, not a number.
            json("type" to kind, "sourceKey" to (if (c.isNull(0)) null else Base64.encodeToString(c.getBlob(0), Base64.NO_WRAP)), "sourceRevision" to (if (c.isNull(1)) null else c.getLong(1).toString())).apply {
                if (kind == "profile") {
                    put("sex", SourceText.read(store, table, "sex", id, rev) ?: JSONObject.NULL); put("birthDate", if (c.isNull(3)) JSONObject.NULL else c.getString(3))
                    // Bits go back to lowercase hex padded to 16 digits, so the bits of 1.0 give
                    // "3ff0000000000000". That matches what realBits parses.
                    listOf("height" to 4, "weight" to 5).forEach { (k, col) -> put(k, if (c.isNull(col)) JSONObject.NULL else java.lang.Long.toUnsignedString(c.getLong(col), 16).padStart(16, '0')) }; put("onboarding", c.getInt(6) != 0)
                } else { put("text", SourceText.read(store, table, "text", id, rev)); put("period", c.getString(3)); put("start", c.getString(4)); put("end", c.getString(5)); put("completed", c.getInt(6) != 0) }
            }
        }
    }
    fun measurement(id:ByteArray, rev:Long, b:JSONObject, desired:Boolean = false) { store.insert(if (desired) "desired_measurement" else "manual_measurement", "id,rev,title,text", listOf(id, rev, bytes(b, "title"), bytes(b, "text"))) }
    fun measurementText(id:ByteArray, rev:Long, desired:Boolean = false):JSONObject? = store.readSnapshot {
        val table = if (desired) "desired_measurement" else "manual_measurement"
        // A zero row count returns null instead of calling SourceText on an absent row.
        if (store.scalar("SELECT count(*) FROM $table WHERE id=? AND rev=?", id, rev) == 0L) return@readSnapshot null
        json("title" to SourceText.read(store, table, "title", id, rev), "text" to SourceText.read(store, table, "text", id, rev))
    }
    /** Preview of a measurement's title and text, each cut to its first 512 characters. */
    fun measurementPreview(id:ByteArray, rev:Long, desired:Boolean = false):JSONObject? = store.readSnapshot {
        val table = if (desired) "desired_measurement" else "manual_measurement"
        (store.query("SELECT substr(title,1,512),length(title),substr(text,1,512),length(text) FROM $table WHERE id=? AND rev=?", id, rev) as Cursor).use { c ->
            if (!c.moveToFirst()) null else json("title" to c.prefix(0), "text" to c.prefix(2))
        }
    }
    /**
     * Decodes the first 512 characters of the blob in column i as UTF-8. Decoding stops once the
     * 512-char buffer is full, because the overflow result is not checked. An ellipsis is added
     * when the length in column i+1 exceeds 512.
     */
    private fun Cursor.prefix(i:Int):String? {
        if (isNull(i)) return null
        val out = CharBuffer.allocate(512)
        Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(getBlob(i)), out, false); out.flip()
        return out.toString() + if (getLong(i+1) > 512) "\u2026" else ""
    }
}

/**
 * Parses an unsigned hex bit pattern, so "3ff0000000000000" gives the bits of 1.0. An absent key
 * gives null.
 */
fun JSONObject.realBits(key:String):Long? = nullable(this, key)?.let { java.lang.Long.parseUnsignedLong(it, 16) }
/**
 * Turns the same hex form straight into a Double. A null input gives null.
 */
fun real(value:String?):Double? = value?.let { java.lang.Double.longBitsToDouble(java.lang.Long.parseUnsignedLong(it, 16)) }
