/*
 * Writes one event, given as a JSON object, into a NativeStore as a tree of rows: a core row, a
 * row for the event's type, and child rows for nested arrays and objects. put is the only entry
 * point. It hands the event to SourceExtras, writes the core row, then dispatches on "type", and
 * each writer calls the writers for its nested parts, so a parent row is always inserted before
 * its children. Every row carries the event's id and rev, and repeated children also carry their
 * array index as position. When desired is set, tables named through table() get a "desired_"
 * prefix, while the meal photo, food and analysis tables keep fixed names.
 */
package app.ralrevel.preview

import android.util.Base64
import org.json.JSONObject

/**
 * The desired flag is fixed for each instance, so one instance writes either the plain tables or
 * the desired ones, never a mix.
 */
internal class CoreEventApply(
    private val s: NativeStore,
    private val desired: Boolean = false,
) {
    /**
     * Maps a base table name to the one actually written. For example, "sleep_event" becomes
     * "desired_sleep_event" when desired is true and stays "sleep_event" otherwise.
     */
    private fun table(name: String): String =
        if (desired) "desired_$name" else name

    /**
     * Applies one event b under the given id and rev. Nothing is written until the SourceExtras
     * call below, and every write after it shares the same id and rev.
     */
    fun put(id: ByteArray, rev: Long, b: JSONObject) {
        // Source extras are written first, with the same desired flag, so they are stored before
        // the core row.
        SourceExtras(s, desired).put(id, rev, b)
        wCore(id, rev, b)
        // "details" is read before the type is checked, so an event of any type whose details is
        // missing or not an object throws JSONException here. By then the extras and core rows
        // have already been inserted.
        val d = b.getJSONObject("details")
        // The type string picks exactly one detail writer. Mindfulness and planned exercise go to
        // HealthNative, which gets the prefix string itself instead of a name from table(). Any
        // other value reaches error("kind") and throws IllegalStateException after the extras and
        // core rows are written.
        when (b.getString("type")) {
            "mindfulness" -> HealthNative.putMindfulness(
                s,
                if (desired) "desired_" else "",
                id,
                rev,
                d,
            )
            "sleep" -> wSleep(id, rev, d)
            "exercise" -> wExercise(id, rev, d)
            "plannedExercise" -> HealthNative.putPlanned(
                s,
                if (desired) "desired_" else "",
                id,
                rev,
                d,
            )
            "meal" -> wMeal(id, rev, d)
            "calendar" -> wCalendar(id, rev, d)
            else -> error("kind")
        }
    }

    /**
     * Writes the shared core_event row. The fields mask records which keys are present, and has()
     * counts a key set to JSON null as present. The value columns hold null for both a missing key
     * and a null key, so only the mask tells the two apart. Example: {"title": null} sets bit 1
     * (value 2) and stores a null title, while leaving title out keeps bit 1 clear with the same
     * null column.
     */
    private fun wCore(id: ByteArray, rev: Long, b: JSONObject) {
        var f = 0L
        if (b.has("legacyKey")) f = f or (1L shl 0)
        if (b.has("title")) f = f or (1L shl 1)
        if (b.has("text")) f = f or (1L shl 2)
        if (b.has("start")) f = f or (1L shl 3)
        if (b.has("end")) f = f or (1L shl 4)
        if (b.has("zone")) f = f or (1L shl 5)
        if (b.has("origin")) f = f or (1L shl 6)
        if (b.has("record")) f = f or (1L shl 7)
        if (b.has("package")) f = f or (1L shl 8)
        if (b.has("device")) f = f or (1L shl 9)
        if (b.has("modified")) f = f or (1L shl 10)
        if (b.has("sourceVersion")) f = f or (1L shl 11)
        if (b.has("sourceRevision")) f = f or (1L shl 12)
        if (b.has("updated")) f = f or (1L shl 13)
        if (b.has("received")) f = f or (1L shl 14)
        if (b.has("startOffset")) f = f or (1L shl 15)
        if (b.has("endOffset")) f = f or (1L shl 16)
        // Each time value fills two columns: _s from element 0 and _n from element 1 of what
        // time() returns. legacyKey is Base64-decoded with DEFAULT flags, and Android's decoder
        // throws IllegalArgumentException on malformed input. The offsets are read with getInt
        // only when they are not null.
        s.insert(
            table("core_event"),
            "id,rev,fields,legacy_key,title,text,start_s,start_n,end_s,end_n,zone,origin,source_record,source_package,source_device,modified_s,modified_n,source_version,source_revision,updated_s,updated_n,received_s,received_n,start_offset,end_offset",
            listOf(
                id,
                rev,
                f,
                nullable(b, "legacyKey")?.let { Base64.decode(it, Base64.DEFAULT) },
                bytes(b, "title"),
                bytes(b, "text"),
                time(b, "start")[0],
                time(b, "start")[1],
                time(b, "end")[0],
                time(b, "end")[1],
                nullable(b, "zone"),
                bytes(b, "origin"),
                bytes(b, "record"),
                bytes(b, "package"),
                bytes(b, "device"),
                time(b, "modified")[0],
                time(b, "modified")[1],
                longOrNull(b, "sourceVersion"),
                longOrNull(b, "sourceRevision"),
                time(b, "updated")[0],
                time(b, "updated")[1],
                time(b, "received")[0],
                time(b, "received")[1],
                if (b.isNull("startOffset")) null else b.getInt("startOffset"),
                if (b.isNull("endOffset")) null else b.getInt("endOffset"),
            ),
        )
    }

    /**
     * The fields column is 1 when "stages" is present, even as null. The stages column holds only
     * a 1 marker for a non-null value, not the data. The stage data itself becomes sleep_stage
     * rows.
     */
    private fun wSleep(id: ByteArray, rev: Long, b: JSONObject) {
        s.insert(
            table("sleep_event"),
            "id,rev,fields,stages",
            listOf(
                id,
                rev,
                if (b.has("stages")) 1L else 0L,
                if (b.isNull("stages")) null else 1,
            ),
        )
        // optJSONArray returns null when stages is absent, null or not an array, and then no stage
        // rows are written. Each stage's index becomes its position, so the third stage has
        // position 2.
        b.optJSONArray("stages")?.objects()?.forEachIndexed { i, v ->
            wStage(id, rev, v, i)
        }
    }

    /**
     * Mask bits: start 1, end 2, stage 4. A stage with only start and stage present gets fields 5.
     */
    private fun wStage(id: ByteArray, rev: Long, b: JSONObject, position: Int) {
        var f = 0L
        if (b.has("start")) f = f or (1L shl 0)
        if (b.has("end")) f = f or (1L shl 1)
        if (b.has("stage")) f = f or (1L shl 2)
        s.insert(
            table("sleep_stage"),
            "id,rev,position,fields,start_s,start_n,end_s,end_n,stage",
            listOf(
                id,
                rev,
                position,
                f,
                time(b, "start")[0],
                time(b, "start")[1],
                time(b, "end")[0],
                time(b, "end")[1],
                if (b.isNull("stage")) null else b.getInt("stage"),
            ),
        )
    }

    /**
     * Writes one exercise_event row, with 1 markers for non-null laps and manualWorkout. After it
     * come one lap row per array element and at most one exercise_manual row.
     */
    private fun wExercise(id: ByteArray, rev: Long, b: JSONObject) {
        var f = 0L
        if (b.has("exerciseType")) f = f or (1L shl 0)
        if (b.has("laps")) f = f or (1L shl 1)
        if (b.has("manualWorkout")) f = f or (1L shl 2)
        s.insert(
            table("exercise_event"),
            "id,rev,fields,exercise_type,laps,manual_workout",
            listOf(
                id,
                rev,
                f,
                if (b.isNull("exerciseType")) null else b.getInt("exerciseType"),
                if (b.isNull("laps")) null else 1,
                if (b.isNull("manualWorkout")) null else 1,
            ),
        )
        b.optJSONArray("laps")?.objects()?.forEachIndexed { i, v ->
            wLap(id, rev, v, i)
        }
        // optJSONObject returns null unless manualWorkout is a JSON object, so only an object
        // produces an exercise_manual row.
        b.optJSONObject("manualWorkout")?.let { wManual(id, rev, it) }
    }

    /**
     * meters is stored through bits(), so it arrives as a hexadecimal string and is kept as a raw
     * 64-bit value.
     */
    private fun wLap(id: ByteArray, rev: Long, b: JSONObject, position: Int) {
        var f = 0L
        if (b.has("start")) f = f or (1L shl 0)
        if (b.has("end")) f = f or (1L shl 1)
        if (b.has("meters")) f = f or (1L shl 2)
        s.insert(
            table("exercise_lap"),
            "id,rev,position,fields,start_s,start_n,end_s,end_n,meters",
            listOf(
                id,
                rev,
                position,
                f,
                time(b, "start")[0],
                time(b, "start")[1],
                time(b, "end")[0],
                time(b, "end")[1],
                bits(b, "meters"),
            ),
        )
    }

    /**
     * Writes at most one row per exercise, keyed by id and rev alone. Bits: meters 1, calories 2.
     * Both values go through bits().
     */
    private fun wManual(id: ByteArray, rev: Long, b: JSONObject) {
        var f = 0L
        if (b.has("meters")) f = f or (1L shl 0)
        if (b.has("calories")) f = f or (1L shl 1)
        s.insert(
            table("exercise_manual"),
            "id,rev,fields,meters,calories",
            listOf(
                id,
                rev,
                f,
                bits(b, "meters"),
                bits(b, "calories"),
            ),
        )
    }

    /**
     * Mirrors wSleep: fields is 1 when "meal" is present, and the meal column is a 1 marker for a
     * non-null value.
     */
    private fun wMeal(id: ByteArray, rev: Long, b: JSONObject) {
        s.insert(
            table("meal_event"),
            "id,rev,fields,meal",
            listOf(
                id,
                rev,
                if (b.has("meal")) 1L else 0L,
                if (b.isNull("meal")) null else 1,
            ),
        )
        // Only a JSON object in "meal" leads to a meal_nutrition row and its children.
        b.optJSONObject("meal")?.let { wNutrition(id, rev, it) }
    }

    /**
     * Mask bits run from calories (1) through additionalAnalyses (256). The five numeric values go
     * through bits(), and the four child collections are stored only as 1 markers. Their contents
     * become rows in the fixed-name tables below.
     */
    private fun wNutrition(id: ByteArray, rev: Long, b: JSONObject) {
        var f = 0L
        if (b.has("calories")) f = f or (1L shl 0)
        if (b.has("protein")) f = f or (1L shl 1)
        if (b.has("fat")) f = f or (1L shl 2)
        if (b.has("carbs")) f = f or (1L shl 3)
        if (b.has("portionGrams")) f = f or (1L shl 4)
        if (b.has("photos")) f = f or (1L shl 5)
        if (b.has("items")) f = f or (1L shl 6)
        if (b.has("analysis")) f = f or (1L shl 7)
        if (b.has("additionalAnalyses")) f = f or (1L shl 8)
        s.insert(
            table("meal_nutrition"),
            "id,rev,fields,calories,protein,fat,carbs,portion_grams,photos,items,analysis,additional_analyses",
            listOf(
                id,
                rev,
                f,
                bits(b, "calories"),
                bits(b, "protein"),
                bits(b, "fat"),
                bits(b, "carbs"),
                bits(b, "portionGrams"),
                if (b.isNull("photos")) null else 1,
                if (b.isNull("items")) null else 1,
                if (b.isNull("analysis")) null else 1,
                if (b.isNull("additionalAnalyses")) null else 1,
            ),
        )
        // Desired meals must not carry child rows; those tables have no desired_ variant.
        if (desired) {
            // The check passes only when a key is absent or JSON null, so even an empty photos
            // array fails with IllegalStateException "source_meal_children". It runs after the
            // meal_nutrition row is inserted but before any child row is written.
            listOf(
                "photos",
                "items",
                "analysis",
                "additionalAnalyses",
            ).forEach { check(!b.has(it) || b.isNull(it)) { "source_meal_children" } }
        }
        // Photos and food items are written in array order, with position equal to their index. In
        // desired mode none get here, because a non-null array already failed the check above.
        b.optJSONArray("photos")?.objects()?.forEachIndexed { i, v ->
            wPhoto(id, rev, v, i)
        }
        b.optJSONArray("items")?.objects()?.forEachIndexed { i, v ->
            wFood(id, rev, v, i)
        }
        // At most one main analysis row is written. Each element of additionalAnalyses gets its
        // own row, carrying its index.
        b.optJSONObject("analysis")?.let { wAnalysis(id, rev, it) }
        b.optJSONArray("additionalAnalyses")?.objects()?.forEachIndexed { i, v ->
            wAdditional(id, rev, v, i)
        }
    }

    /**
     * The file string is passed through uuid() only when it is not null. Bits: file 1, name 2.
     */
    private fun wPhoto(id: ByteArray, rev: Long, b: JSONObject, position: Int) {
        var f = 0L
        if (b.has("file")) f = f or (1L shl 0)
        if (b.has("name")) f = f or (1L shl 1)
        s.insert(
            "meal_photo",
            "id,rev,position,fields,file,name",
            listOf(
                id,
                rev,
                position,
                f,
                nullable(b, "file")?.let(::uuid),
                bytes(b, "name"),
            ),
        )
    }

    /**
     * Mask bits: name 1, grams 2, gramsMin 4, gramsMax 8, calories 16, protein 32, fat 64, carbs
     * 128. An item with only name, grams and calories gets fields 19. Numeric values go through
     * bits().
     */
    private fun wFood(id: ByteArray, rev: Long, b: JSONObject, position: Int) {
        var f = 0L
        if (b.has("name")) f = f or (1L shl 0)
        if (b.has("grams")) f = f or (1L shl 1)
        if (b.has("gramsMin")) f = f or (1L shl 2)
        if (b.has("gramsMax")) f = f or (1L shl 3)
        if (b.has("calories")) f = f or (1L shl 4)
        if (b.has("protein")) f = f or (1L shl 5)
        if (b.has("fat")) f = f or (1L shl 6)
        if (b.has("carbs")) f = f or (1L shl 7)
        s.insert(
            "meal_food",
            "id,rev,position,fields,name,grams,grams_min,grams_max,calories,protein,fat,carbs",
            listOf(
                id,
                rev,
                position,
                f,
                bytes(b, "name"),
                bits(b, "grams"),
                bits(b, "gramsMin"),
                bits(b, "gramsMax"),
                bits(b, "calories"),
                bits(b, "protein"),
                bits(b, "fat"),
                bits(b, "carbs"),
            ),
        )
    }

    /**
     * Writes the single meal_analysis row, keyed only by id and rev, since a meal holds at most
     * one analysis object. Its items get their own index as position.
     */
    private fun wAnalysis(id: ByteArray, rev: Long, b: JSONObject) {
        var f = 0L
        if (b.has("requestId")) f = f or (1L shl 0)
        if (b.has("model")) f = f or (1L shl 1)
        if (b.has("promptVersion")) f = f or (1L shl 2)
        if (b.has("estimatedAt")) f = f or (1L shl 3)
        if (b.has("title")) f = f or (1L shl 4)
        if (b.has("items")) f = f or (1L shl 5)
        s.insert(
            "meal_analysis",
            "id,rev,fields,request_id,model,prompt_version,estimated_at,title,items",
            listOf(
                id,
                rev,
                f,
                bytes(b, "requestId"),
                bytes(b, "model"),
                bytes(b, "promptVersion"),
                bytes(b, "estimatedAt"),
                bytes(b, "title"),
                if (b.isNull("items")) null else 1,
            ),
        )
        b.optJSONArray("items")?.objects()?.forEachIndexed { i, v ->
            wAnalysisFood(id, rev, v, i)
        }
    }

    /**
     * Has the same columns as meal_analysis plus position, this entry's index in
     * additionalAnalyses. That index is passed down so each food row can be matched to its
     * analysis.
     */
    private fun wAdditional(id: ByteArray, rev: Long, b: JSONObject, position: Int) {
        var f = 0L
        if (b.has("requestId")) f = f or (1L shl 0)
        if (b.has("model")) f = f or (1L shl 1)
        if (b.has("promptVersion")) f = f or (1L shl 2)
        if (b.has("estimatedAt")) f = f or (1L shl 3)
        if (b.has("title")) f = f or (1L shl 4)
        if (b.has("items")) f = f or (1L shl 5)
        s.insert(
            "meal_additional",
            "id,rev,position,fields,request_id,model,prompt_version,estimated_at,title,items",
            listOf(
                id,
                rev,
                position,
                f,
                bytes(b, "requestId"),
                bytes(b, "model"),
                bytes(b, "promptVersion"),
                bytes(b, "estimatedAt"),
                bytes(b, "title"),
                if (b.isNull("items")) null else 1,
            ),
        )
        // Each food row keeps both indexes. Example: the third item of the second additional
        // analysis is written with position 1 and item_position 2.
        b.optJSONArray("items")?.objects()?.forEachIndexed { i, v ->
            wAdditionalFood(id, rev, v, position, i)
        }
    }

    /**
     * Uses the same mask layout and conversions as wFood, writing into meal_analysis_food under
     * the item's index.
     */
    private fun wAnalysisFood(id: ByteArray, rev: Long, b: JSONObject, position: Int) {
        var f = 0L
        if (b.has("name")) f = f or (1L shl 0)
        if (b.has("grams")) f = f or (1L shl 1)
        if (b.has("gramsMin")) f = f or (1L shl 2)
        if (b.has("gramsMax")) f = f or (1L shl 3)
        if (b.has("calories")) f = f or (1L shl 4)
        if (b.has("protein")) f = f or (1L shl 5)
        if (b.has("fat")) f = f or (1L shl 6)
        if (b.has("carbs")) f = f or (1L shl 7)
        s.insert(
            "meal_analysis_food",
            "id,rev,position,fields,name,grams,grams_min,grams_max,calories,protein,fat,carbs",
            listOf(
                id,
                rev,
                position,
                f,
                bytes(b, "name"),
                bits(b, "grams"),
                bits(b, "gramsMin"),
                bits(b, "gramsMax"),
                bits(b, "calories"),
                bits(b, "protein"),
                bits(b, "fat"),
                bits(b, "carbs"),
            ),
        )
    }

    /**
     * Rows are keyed by id, rev, the parent analysis's position and the item's own itemPosition.
     * The mask layout matches wFood.
     */
    private fun wAdditionalFood(
        id: ByteArray,
        rev: Long,
        b: JSONObject,
        position: Int,
        itemPosition: Int,
    ) {
        var f = 0L
        if (b.has("name")) f = f or (1L shl 0)
        if (b.has("grams")) f = f or (1L shl 1)
        if (b.has("gramsMin")) f = f or (1L shl 2)
        if (b.has("gramsMax")) f = f or (1L shl 3)
        if (b.has("calories")) f = f or (1L shl 4)
        if (b.has("protein")) f = f or (1L shl 5)
        if (b.has("fat")) f = f or (1L shl 6)
        if (b.has("carbs")) f = f or (1L shl 7)
        s.insert(
            "meal_additional_food",
            "id,rev,position,item_position,fields,name,grams,grams_min,grams_max,calories,protein,fat,carbs",
            listOf(
                id,
                rev,
                position,
                itemPosition,
                f,
                bytes(b, "name"),
                bits(b, "grams"),
                bits(b, "gramsMin"),
                bits(b, "gramsMax"),
                bits(b, "calories"),
                bits(b, "protein"),
                bits(b, "fat"),
                bits(b, "carbs"),
            ),
        )
    }

    /**
     * Mirrors wMeal: fields is 1 when "calendar" is present, and a 1 marker is stored for a
     * non-null value. A detail row follows only when calendar is a JSON object.
     */
    private fun wCalendar(id: ByteArray, rev: Long, b: JSONObject) {
        s.insert(
            table("calendar_event"),
            "id,rev,fields,calendar",
            listOf(
                id,
                rev,
                if (b.has("calendar")) 1L else 0L,
                if (b.isNull("calendar")) null else 1,
            ),
        )
        b.optJSONObject("calendar")?.let { wCalendarDetail(id, rev, it) }
    }

    /**
     * The inner "id" key is stored as calendar_id, separate from the event's id column. color is
     * read with getInt, and the rest go through bytes(). Bits run from id (1) to allDayEnd (32).
     */
    private fun wCalendarDetail(id: ByteArray, rev: Long, b: JSONObject) {
        var f = 0L
        if (b.has("id")) f = f or (1L shl 0)
        if (b.has("name")) f = f or (1L shl 1)
        if (b.has("color")) f = f or (1L shl 2)
        if (b.has("location")) f = f or (1L shl 3)
        if (b.has("allDayStart")) f = f or (1L shl 4)
        if (b.has("allDayEnd")) f = f or (1L shl 5)
        s.insert(
            table("calendar_detail"),
            "id,rev,fields,calendar_id,name,color,location,all_day_start,all_day_end",
            listOf(
                id,
                rev,
                f,
                bytes(b, "id"),
                bytes(b, "name"),
                if (b.isNull("color")) null else b.getInt("color"),
                bytes(b, "location"),
                bytes(b, "allDayStart"),
                bytes(b, "allDayEnd"),
            ),
        )
    }

    /**
     * Parses the string from nullable() as unsigned hexadecimal and keeps the same 64 bits as a
     * signed Long. So "ff" gives 255 and "ffffffffffffffff" gives -1. A null passes through as
     * null, and text that is not hex, or whose value needs more than 64 bits, throws
     * NumberFormatException.
     */
    private fun bits(b: JSONObject, k: String): Long? =
        nullable(b, k)?.toULong(16)?.toLong()
}
