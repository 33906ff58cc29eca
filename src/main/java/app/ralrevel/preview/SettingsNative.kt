/*
 * Stores a settings JSON document for an id and rev as one main row plus three ordered child
 * tables, and rebuilds it from them. put checks the size and list lengths, then writes the main
 * row and one child row per array entry. The desired flag sends every write and read to a parallel
 * set of tables prefixed with desired_. read rejects a revision whose stored size is over the
 * limit, then defers to readFields, which can rebuild just a chosen subset of keys. hydration and
 * bytesOf report stored or estimated sizes without building JSON.
 */
package app.ralrevel.preview

import org.json.JSONArray
import org.json.JSONObject

class SettingsNative(private val s: NativeStore) {

    fun put(id: ByteArray, rev: Long, b: JSONObject, desired: Boolean = false) {
        val raw = canonical(b).toByteArray()
        // Checked on the canonical bytes before any insert, so an oversized document writes
        // nothing.
        if (raw.size > MAX) throw IllegalArgumentException("settings_bytes")
        // Each child list is capped at 1024 entries, which matches the 1024 check on the read
        // side.
        listOf("sources", "calendarIds", "names").forEach { if (b.getJSONArray(it).length() > 1024) throw IllegalArgumentException("settings_rows") }
        val prefix = if (desired) "desired_" else ""
        // The canonical size of the whole document is stored as hydration_bytes.
        s.insert("${prefix}journal_settings","id,rev,source_key,group_similar,rollover,threshold,source_mode,source_raw,calendar_mode,calendar_raw,names_raw,preferences_raw,appearance,theme,language,effective_language,zone,rule,effective_s,effective_n,hydration_bytes,authored_s,authored_n", listOf(id,rev,bytes(b,"sourceKey"),if (b.isNull("groupSimilar")) null else b.getBoolean("groupSimilar"),if (b.isNull("rollover")) null else b.getInt("rollover"),if (b.isNull("threshold")) null else b.getInt("threshold"),b.getString("sourceMode")) + texts.drop(1).map{bytes(b,it)} + listOf(b.getInt("rule")) + time(b,"effective") + listOf(raw.size) + time(b,"authored"))
        // Ordinal i keeps array order, because every read sorts by ordinal.
        b.getJSONArray("sources").objects().forEachIndexed { i,o -> s.insert("${prefix}settings_source","id,rev,ordinal,origin,package,device,enabled",listOf(id,rev,i,o.getString("origin"),bytes(o,"package"),o.nullable("device")?.uuid(),o.getBoolean("enabled"))) }
        b.getJSONArray("calendarIds").let { a -> for (i in 0 until a.length()) s.insert("${prefix}settings_calendar","id,rev,ordinal,value",listOf(id,rev,i,a.getString(i).toByteArray())) }
        b.getJSONArray("names").objects().forEachIndexed { i,o -> s.insert("${prefix}settings_name","id,rev,ordinal,device,name",listOf(id,rev,i,bytes(o,"device"),bytes(o,"name"))) }
    }

    fun read(id: ByteArray, rev: Long, desired: Boolean = false): JSONObject = s.readSnapshot {
        val prefix = if (desired) "desired_" else ""
        if (s.scalar("SELECT hydration_bytes FROM ${prefix}journal_settings WHERE id=? AND rev=?", id, rev) > MAX) throw IllegalStateException("settings_bytes")
        readFields(id, rev, desired, keys)
    }

    fun hydration(id: ByteArray, rev: Long, desired: Boolean): Long =
        (if (desired) s.scalar("SELECT hydration_bytes FROM desired_journal_settings WHERE id=? AND rev=?", id, rev) else s.scalar("SELECT hydration_bytes FROM journal_settings WHERE id=? AND rev=?", id, rev))

    /**
     * All scalar columns come from one row, but only the keys in wanted are copied into the
     * result. check throws when no row exists for this id and rev.
     */
    fun readFields(id: ByteArray, rev: Long, desired: Boolean, wanted: Set<String>): JSONObject = s.readSnapshot {
        val prefix = if (desired) "desired_" else ""
        val o = s.query("SELECT group_similar,rollover,threshold,source_mode,rule,effective_s,effective_n,authored_s,authored_n FROM ${prefix}journal_settings WHERE id=? AND rev=?", id, rev).use { c ->
            check(c.moveToFirst())
            // group_similar is stored as an integer, and any nonzero value reads back as true.
            // Seconds come back as a decimal string.
            json("type" to "settings", "groupSimilar" to if (c.isNull(0)) null else c.getInt(0)!=0, "rollover" to if(c.isNull(1))null else c.getInt(1), "threshold" to if(c.isNull(2))null else c.getInt(2), "sourceMode" to c.getString(3), "rule" to c.getInt(4), "effective" to if(c.isNull(5))null else json("s" to c.getLong(5).toString(),"n" to c.getInt(6))
            ).also { if(!c.isNull(7)) it.put("authored",json("s" to c.getLong(7).toString(),"n" to c.getInt(8))) }
        }
        // Child rows are read with one row over the limit so that an oversized list fails the check.
        org.json.JSONObject().put("type","settings").apply {
            scalars.forEach { k -> if (k in wanted && o.has(k)) put(k,o[k]) }
            // texts and columns are matched by index. A null stored text becomes JSONObject.NULL
            // rather than an absent key.
            texts.forEachIndexed { i,k -> if(k in wanted) put(k, SourceText.read(s, "${prefix}journal_settings", columns[i], id, rev) ?: JSONObject.NULL) }
            // If 1025 rows come back, check throws IllegalStateException instead of returning a
            // truncated list.
            if("sources" in wanted) put("sources", JSONArray().also{a->s.query("SELECT origin,package,device,enabled FROM ${prefix}settings_source WHERE id=? AND rev=? ORDER BY ordinal LIMIT 1025",id,rev).use{c->while(c.moveToNext())a.put(json("origin" to c.getString(0),"package" to if(c.isNull(1))null else String(c.getBlob(1)),"device" to if(c.isNull(2))null else c.getBlob(2).uuid(),"enabled" to (c.getInt(3)!=0)))}; check(a.length()<=1024) })
            if("calendarIds" in wanted) put("calendarIds", JSONArray().also{a->s.query("SELECT value FROM ${prefix}settings_calendar WHERE id=? AND rev=? ORDER BY ordinal LIMIT 1025",id,rev).use{c->while(c.moveToNext())a.put(String(c.getBlob(0)))}; check(a.length()<=1024) })
            if("names" in wanted) put("names", JSONArray().also{a->s.query("SELECT device,name FROM ${prefix}settings_name WHERE id=? AND rev=? ORDER BY ordinal LIMIT 1025",id,rev).use{c->while(c.moveToNext())a.put(json("device" to String(c.getBlob(0)),"name" to String(c.getBlob(1))))}; check(a.length()<=1024) })
        }
    }

    // Estimated stored size of the wanted fields; unknown keys count as 64 bytes.
    fun bytesOf(id: ByteArray, rev: Long, desired: Boolean, wanted: Collection<String>): Long {
        val prefix = if (desired) "desired_" else ""
        // Sources add 64 per row, calendar ids 8 and names 32. For example, two calendar ids of 10
        // bytes give 2×(10+8)=36. Scalar keys such as rule fall to the 64-byte default.
        return wanted.sumOf { k -> when {
            // coalesce turns a null column into 0 bytes.
            k in texts -> s.scalar("SELECT coalesce(length(${columns[texts.indexOf(k)]}),0) FROM ${prefix}journal_settings WHERE id=? AND rev=?",id,rev)
            k == "sources" -> s.scalar("SELECT coalesce(sum(length(origin)+coalesce(length(package),0)+64),0) FROM ${prefix}settings_source WHERE id=? AND rev=?",id,rev)
            k == "calendarIds" -> s.scalar("SELECT coalesce(sum(length(value)+8),0) FROM ${prefix}settings_calendar WHERE id=? AND rev=?",id,rev)
            k == "names" -> s.scalar("SELECT coalesce(sum(length(device)+length(name)+32),0) FROM ${prefix}settings_name WHERE id=? AND rev=?",id,rev)
            else -> 64L
        } }
    }

    companion object {
        /**
         * 2 MiB, that is 2×1024×1024 bytes. It limits put's canonical size and read's stored
         * hydration_bytes.
         */
        const val MAX = 2_097_152
        /**
         * Must stay index-aligned with columns and with the insert order in put. Reordering one
         * list alone would pair keys with the wrong columns.
         */
        val texts = listOf("sourceKey","sourceRaw","calendarMode","calendarRaw","namesRaw","preferencesRaw","appearance","theme","language","effectiveLanguage","zone")
        val columns = listOf("source_key","source_raw","calendar_mode","calendar_raw","names_raw","preferences_raw","appearance","theme","language","effective_language","zone")
        val scalars = listOf("groupSimilar","rollover","threshold","sourceMode","rule","effective","authored")
        val children = listOf("sources","calendarIds","names")
        /**
         * read passes this full set to readFields so that every field is rebuilt.
         */
        val keys = (scalars+texts+children).toSet()
    }
}
