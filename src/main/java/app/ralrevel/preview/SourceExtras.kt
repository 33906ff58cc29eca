/*
 * Writes and rebuilds the side tables of a source record's JSON body, all keyed by id and rev.
 * These hold health metadata, the meal nutrition source, and the exercise extras: segments,
 * planned id and route points. put splits the body into rows. read adds the same keys back onto a
 * body that already has type and details. Setting desired adds the desired_ prefix to every table
 * name, so one class serves both table sets. Route coordinates travel as 16-digit hex strings and
 * are stored as signed 64-bit integers.
 */
package app.ralrevel.preview

import android.database.Cursor
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class SourceExtras(private val s: NativeStore, desired: Boolean = false) {
    private val tablePrefix = if (desired) "desired_" else ""

    /**
     * Parses hex as unsigned and then reinterprets it as a signed Long. For example,
     * "ffffffffffffffff" is stored as -1, and a null string stays null.
     */
    private fun bits(v: String?) = v?.toULong(16)?.toLong()
    /**
     * This is the reverse of the parser: -1 reads back as "ffffffffffffffff" and 10 as
     * "000000000000000a". SQL NULL becomes JSONObject.NULL, so the key still appears.
     */
    private fun bits(c: Cursor, i: Int) = if (c.isNull(i)) JSONObject.NULL else java.lang.Long.toUnsignedString(c.getLong(i),16).padStart(16,'0')
    /**
     * Text columns are stored as blobs and decoded as UTF-8.
     */
    private fun text(c: Cursor,i: Int) = if (c.isNull(i)) null else c.getBlob(i).decodeToString()

    @Throws(JSONException::class)
    fun put(id: ByteArray, rev: Long, b: JSONObject) {
        b.optJSONObject("health")?.let { h ->
            s.insert("${tablePrefix}health_metadata",
                "id,rev,client_id,recording_method,manufacturer,model,device_type",
                listOf(id, rev, bytes(h,"clientId"), h.getInt("recordingMethod"), bytes(h,"manufacturer"), bytes(h,"model"), longOrNull(h,"deviceType")))
        }
        if (b.getString("type") == "meal") b.getJSONObject("details").optJSONObject("healthNutrition")?.let {
            HealthNative.putMealSource(s, tablePrefix, id, rev, it)
        }
        if (b.getString("type") != "exercise") return
        val d = b.getJSONObject("details"); val new = listOf("segments","plannedId","route")
        // No extra row is written unless at least one of the three keys is present. The *_set
        // flags record whether a key was present apart from its value, so read can tell an absent
        // key from an explicit null.
        if (new.none { d.has(it) }) return; val route = d.optJSONObject("route")
        s.insert("${tablePrefix}exercise_extra",
            "id,rev,segments_set,planned_set,planned_id,route_set,route_state",
            listOf(id, rev, d.has("segments"), d.has("plannedId"), bytes(d,"plannedId"), d.has("route"), route?.getString("state")))
        // position is the array index, and read sorts by it to restore the original order.
        d.optJSONArray("segments")?.objects()?.forEachIndexed { i, seg ->
            val start=time(seg,"start"); val end=time(seg,"end")
            s.insert("${tablePrefix}exercise_segment",
                "id,rev,position,start_s,start_n,end_s,end_n,segment_type,repetitions",
                listOf(id, rev, i) + start + end + listOf(seg.getInt("segmentType"), seg.getInt("repetitions")))
        }
        // Each of the five coordinate fields is run through the hex parser before it is stored.
        route?.getJSONArray("points")?.objects()?.forEachIndexed { i, p ->
            s.insert("${tablePrefix}exercise_route",
                "id,rev,position,at_s,at_n,latitude,longitude,altitude,horizontal,vertical",
                listOf(id,rev,i)+time(p,"at")+listOf("latitude","longitude","altitude","horizontal","vertical").map { bits(nullable(p,it)) })
        }
    }

    @Throws(JSONException::class)
    fun read(id: ByteArray, rev: Long, b: JSONObject) {
        s.query("SELECT client_id,recording_method,manufacturer,model,device_type FROM "+tablePrefix+
            "health_metadata WHERE id=? AND rev=?",id,rev).use {
            if (it.moveToFirst()) b.put("health",json("clientId" to text(it,0),
                "recordingMethod" to it.getInt(1),"manufacturer" to text(it,2),"model" to text(it,3),
                "deviceType" to if(it.isNull(4))null else it.getInt(4)))
        }
        if (b.getString("type") == "meal") HealthNative.readMealSource(s, tablePrefix, id, rev)?.let {
            b.getJSONObject("details").put("healthNutrition", it)
        }
        // Only exercise bodies have extras, so every other type stops here.
        if (b.getString("type") != "exercise") return; val d=b.getJSONObject("details")
        s.query("SELECT segments_set,planned_set,planned_id,route_set,route_state FROM "+tablePrefix+
            "exercise_extra WHERE id=? AND rev=?",id,rev).use { e ->
            if (!e.moveToFirst()) return
            // Seconds come back as decimal strings, so 42 is written as "42".
            if (e.getInt(0)!=0) {
                val arr=JSONArray()
                s.query("SELECT start_s,start_n,end_s,end_n,segment_type,repetitions FROM "+tablePrefix+
                    "exercise_segment WHERE id=? AND rev=? ORDER BY position",id,rev).use { c ->
                    while (c.moveToNext()) arr.put(json("start" to json("s" to c.getLong(0).toString(),"n" to c.getInt(1)),
                        "end" to json("s" to c.getLong(2).toString(),"n" to c.getInt(3)),
                        "segmentType" to c.getInt(4),"repetitions" to c.getInt(5)))
                }
                d.put("segments",arr)
            }
            // When planned_set is on and planned_id is NULL, the result is an explicit JSON null
            // rather than a missing key.
            if (e.getInt(1)!=0) d.put("plannedId", text(e, 2) ?: JSONObject.NULL)
            if (e.getInt(3)!=0) {
                val pts=JSONArray()
                s.query("SELECT at_s,at_n,latitude,longitude,altitude,horizontal,vertical FROM "+tablePrefix+
                    "exercise_route WHERE id=? AND rev=? ORDER BY position",id,rev).use { p ->
                    while (p.moveToNext()) pts.put(json("at" to json("s" to p.getLong(0).toString(),"n" to p.getInt(1)),
                        "latitude" to bits(p,2),"longitude" to bits(p,3),"altitude" to bits(p,4),
                        "horizontal" to bits(p,5),"vertical" to bits(p,6)))
                }
                // When route_state is NULL, route is restored as null and any point rows are left
                // out; otherwise route carries the state and the points in position order.
                d.put("route", if (e.isNull(4)) JSONObject.NULL else json("state" to e.getString(4),"points" to pts))
            }
        }
    }
}
