/*
 * Stores health record payloads given as JSON in SQL tables reached through NativeStore, and reads
 * them back. Every table name takes a caller-given prefix, and every row is keyed by id and rev.
 * Hex-encoded values are stored as signed 64-bit integers holding the same bits and come back as
 * 16-digit hex. A planned exercise is flattened into exercise, block, step and target rows keyed
 * by position indexes, and readPlanned rebuilds the nesting by grouping rows on those indexes,
 * fetching blob text through cell in bounded chunks.
 */
package app.ralrevel.preview

import android.database.Cursor
import org.json.JSONArray
import org.json.JSONObject

object HealthNative {
  /**
   * Order matters: columns is derived from this list, and the meal source writer and reader bind
   * values and cursor indexes by position in it.
   */
  val nutrients = listOf(
    "energyFromFat", "biotin", "caffeine", "calcium", "chloride", "cholesterol",
    "chromium", "copper", "dietaryFiber", "folate", "folicAcid", "iodine", "iron",
    "magnesium", "manganese", "molybdenum", "monounsaturatedFat", "niacin",
    "pantothenicAcid", "phosphorus", "polyunsaturatedFat", "potassium", "riboflavin",
    "saturatedFat", "selenium", "sodium", "sugar", "thiamin", "transFat",
    "unsaturatedFat", "vitaminA", "vitaminB12", "vitaminB6", "vitaminC",
    "vitaminD", "vitaminE", "vitaminK", "zinc"
  )
  val columns = nutrients.map(::column)

  /**
   * Prefixes each capital letter with an underscore and lowercases it, so "vitaminB12" becomes
   * "vitamin_b12" and "energyFromFat" becomes "energy_from_fat".
   */
  fun column(n: String) = Regex("([A-Z])").replace(n) { "_${it.value.lowercase()}" }

  // Hex strings are stored as unsigned 64-bit integers and read back as 16-digit hex.
  private fun bits(v: String?) = v?.toULong(16)?.toLong()
  /**
   * Reverses bits, so -1 gives "ffffffffffffffff" and 255 gives "00000000000000ff". SQL NULL
   * becomes JSONObject.NULL, so the key is still present.
   */
  private fun hex(c: Cursor, i: Int) = if (c.isNull(i)) JSONObject.NULL else
    java.lang.Long.toUnsignedString(c.getLong(i), 16).padStart(16, '0')
  private fun longCell(c: Cursor, i: Int) = if (c.isNull(i)) JSONObject.NULL else c.getLong(i)

  fun putMealSource(s: NativeStore, p: String, id: ByteArray, rev: Long, n: JSONObject) {
    // The values follow the column list: id, rev, meal type, then one bits value per nutrient in
    // list order.
    s.insert("${p}meal_source", "id,rev,meal_type,${columns.joinToString(",")}",
      listOf(id, rev, n.getInt("mealType")) + nutrients.map { bits(n.nullable(it)) })
  }

  fun readMealSource(s: NativeStore, p: String, id: ByteArray, rev: Long): JSONObject? =
    s.query("SELECT meal_type,${columns.joinToString(",")} FROM ${p}meal_source WHERE id=? AND rev=?", id, rev).use { c ->
      if (!c.moveToFirst()) return null
      JSONObject().put("mealType", c.getInt(0)).apply {
        // Cursor index 0 holds meal_type, so nutrient i is read from index i + 1.
        nutrients.forEachIndexed { i, name -> put(name, hex(c, i + 1)) }
      }
    }

  fun putMindfulness(s: NativeStore, p: String, id: ByteArray, rev: Long, d: JSONObject) {
    s.insert("${p}mindfulness_event", "id,rev,session_type", listOf(id, rev, d.longOrNull("sessionType")))
  }

  fun readMindfulness(s: NativeStore, p: String, id: ByteArray, rev: Long) =
    s.query("SELECT session_type FROM ${p}mindfulness_event WHERE id=? AND rev=?", id, rev).use { c ->
      check(c.moveToFirst())
      JSONObject().put("sessionType", longCell(c, 0))
    }

  fun putPlanned(s: NativeStore, p: String, id: ByteArray, rev: Long, d: JSONObject) {
    val blocks = d.optJSONArray("blocks")
    // explicit_time becomes 1, 0 or null. block_count is null when blocks is absent, which lets
    // readPlanned return blocks as JSON null rather than an empty array.
    s.insert("${p}planned_exercise", "id,rev,exercise_type,explicit_time,completed_record,block_count", listOf(
      id, rev, d.longOrNull("exerciseType"), if (d.isNull("explicitTime")) null else if (d.getBoolean("explicitTime")) 1L else 0L,
      d.bytes("completedRecord"), blocks?.length()?.toLong()))
    // The forEachIndexed indexes bi, si and ti become position columns, which readPlanned orders
    // and groups by.
    blocks?.objects()?.forEachIndexed { bi, block ->
      val steps = block.getJSONArray("steps")
      s.insert("${p}planned_block", "id,rev,position,repetitions,description,step_count", listOf(id, rev, bi,
        block.getInt("repetitions"), block.bytes("description"), steps.length()))
      steps.objects().forEachIndexed { si, step ->
        val goal = step.getJSONObject("goal")
        val duration = goal.optJSONObject("duration")
        val targets = step.getJSONArray("targets")
        // Duration seconds arrive as a decimal string and are parsed to Long. Nanos stay an Int,
        // while meters and kcal go through bits.
        s.insert("${p}planned_step", "id,rev,block,position,exercise_type,phase,description," +
          "goal,goal_meters,goal_seconds,goal_nanos,goal_count,goal_kcal,target_count",
          listOf(id, rev, bi, si, step.getInt("exerciseType"), step.getInt("phase"), step.bytes("description"),
            goal.getString("type"), bits(goal.nullable("meters")), duration?.getString("s")?.toLong(),
            duration?.getInt("n"), goal.longOrNull("count"), bits(goal.nullable("kcal")), targets.length()))
        targets.objects().forEachIndexed { ti, target ->
          s.insert("${p}planned_target", "id,rev,block,step,position,target,low,high,value,rpe", listOf(id, rev,
            bi, si, ti, target.getString("type"), bits(target.nullable("min")), bits(target.nullable("max")),
            bits(target.nullable("value")), target.longOrNull("rpe")))
        }
      }
    }
  }

  // Reads a blob column in 32 KiB chunks via substr, after checking its total length.
  fun cell(s: NativeStore, table: String, column: String, where: String, vararg args: Any): ByteArray? {
    // Table and column names are pasted into the SQL text, so only these names, with an optional
    // desired_ or live_ prefix, pass; anything else throws IllegalArgumentException.
    require(table.removePrefix("desired_").removePrefix("live_") in setOf("planned_exercise", "planned_block", "planned_step") &&
      column in setOf("description", "completed_record"))
    // A missing row fails check, while a NULL value makes cell return null.
    val size = s.query("SELECT length($column) FROM $table WHERE $where", *args).use { c ->
      check(c.moveToFirst())
      if (c.isNull(0)) null else c.getLong(0)
    } ?: return null
    // Lengths above 268,435,456 bytes (256 MiB) stop with "source_text_limit" before any buffer is
    // allocated.
    if (size !in 0..268_435_456L) error("source_text_limit")
    val intSize = size.toInt()
    val out = ByteArray(intSize)
    var offset = 0
    while (offset < intSize) {
      // A 70,000-byte value is read as 32,768, 32,768 and 2,464 bytes.
      val count = minOf(32 * 1024, intSize - offset)
      // substr counts from 1, hence offset + 1. The where arguments come after the two substr
      // parameters because placeholders bind in order.
      val part = s.query("SELECT substr($column,?,?) FROM $table WHERE $where", offset + 1, count, *args).use { c ->
        check(c.moveToFirst()); c.getBlob(0) }
      // Fails if a chunk's size differs from the one requested, for instance when the stored value
      // changed between queries.
      check(part.size == count)
      part.copyInto(out, offset)
      offset += count
    }
    return out
  }

  fun readPlanned(s: NativeStore, p: String, id: ByteArray, rev: Long): JSONObject {
    val exercise = s.query("SELECT exercise_type,explicit_time,block_count FROM ${p}planned_exercise WHERE id=? AND rev=?", id, rev).use { c ->
      check(c.moveToFirst());
      // explicit_time is turned back into a Boolean, keeping NULL as JSONObject.NULL.
      listOf(longCell(c, 0), if (c.isNull(1)) JSONObject.NULL else c.getLong(1) != 0L, longCell(c, 2))
    }
    val completed = cell(s, "${p}planned_exercise", "completed_record", "id=? AND rev=?", id, rev)
    val result = JSONObject().put("exerciseType", exercise[0]).put("explicitTime", exercise[1])
      .put("completedRecord", completed?.let(::String) ?: JSONObject.NULL)
    // A null block_count means blocks was absent when written.
    if (exercise[2] == JSONObject.NULL) return result.put("blocks", JSONObject.NULL)

    // Targets are grouped by (block, step). Ordering by position keeps each array in its written
    // order.
    val targets = HashMap<Pair<Int, Int>, JSONArray>()
    s.query("SELECT block,step,target,low,high,value,rpe FROM ${p}planned_target WHERE id=? AND rev=? ORDER BY block,step,position", id, rev).use { c ->
      while (c.moveToNext()) {
        val key = c.getInt(0) to c.getInt(1)
        targets.getOrPut(key, ::JSONArray).put(JSONObject().put("type", c.getString(2)).put("min", hex(c, 3)).put("max", hex(c, 4)).put("value", hex(c, 5)).put("rpe", longCell(c, 6)))
      }
    }
    val allSteps = s.query("SELECT block,position,exercise_type,phase,goal,goal_meters,goal_seconds,goal_nanos,goal_count,goal_kcal FROM ${p}planned_step WHERE id=? AND rev=? ORDER BY block,position", id, rev).use { c ->
      buildList {
        while (c.moveToNext()) {
          // Duration seconds and count are turned back into decimal strings, matching how
          // putPlanned parsed them.
          val key = Triple(c.getInt(0), c.getInt(1), JSONObject().put("exerciseType", c.getInt(2)).put("phase", c.getInt(3)).put("goal", JSONObject().put("type", c.getString(4)).put("meters", hex(c, 5)).put("duration", if (c.isNull(6)) JSONObject.NULL else JSONObject().put("s", c.getLong(6).toString()).put("n", c.getInt(7))).put("count", if (c.isNull(8)) JSONObject.NULL else c.getLong(8).toString()).put("kcal", hex(c, 9))))
          add(key)
        }
      }
    }
    val stepsByBlock = HashMap<Int, JSONArray>()
    // Each step's description is fetched separately through cell, and a step with no target rows
    // gets an empty targets array.
    allSteps.forEach { (block, position, step) ->
      val description = cell(s, "${p}planned_step", "description", "id=? AND rev=? AND block=? AND position=?", id, rev, block, position)
      val ordered = JSONObject().put("exerciseType", step.get("exerciseType")).put("phase", step.get("phase"))
        .put("description", description?.let(::String) ?: JSONObject.NULL).put("goal", step.get("goal"))
      val stepTargets = targets.getOrElse(block to position, ::JSONArray)
      stepsByBlock.getOrPut(block, ::JSONArray).put(ordered.put("targets", stepTargets))
    }
    val blocks = s.query("SELECT position,repetitions FROM ${p}planned_block WHERE id=? AND rev=? ORDER BY position", id, rev).use { c ->
      buildList { while (c.moveToNext()) add(c.getInt(0) to c.getInt(1)) }
    }
    val orderedBlocks = JSONArray().apply {
      for ((position, repetitions) in blocks) {
        val orderedBlock = JSONObject().put("repetitions", repetitions).put("description",
          cell(s, "${p}planned_block", "description", "id=? AND rev=? AND position=?", id, rev, position)?.let(::String) ?: JSONObject.NULL)
        // A block without step rows gets an empty steps array.
        put(orderedBlock.put("steps", stepsByBlock.getOrElse(position, ::JSONArray)))
      }
    }
    return result.put("blocks", orderedBlocks)
  }
}
