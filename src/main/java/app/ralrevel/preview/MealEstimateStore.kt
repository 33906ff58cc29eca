/*
 * Persists meal estimate requests in the meal_estimate table through nativeStore and maps rows
 * back to MealEstimateLocal. Every read goes through row, which returns the first match only.
 * insert refuses a second active request for a visit and keeps created_ms increasing per visit, so
 * latest picks the newest. move changes status only when the current status is in an allowed set.
 */
package app.ralrevel.preview

import java.time.Instant
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class MealEstimateStore(private val nativeStore: NativeStore) {
  fun get(id: String): MealEstimateLocal? = row("id=?", id)

  fun latest(visit: String): MealEstimateLocal? =
    row("visit=? ORDER BY created_ms DESC,rowid DESC", visit)

  fun bound(key: String, known: String?): MealEstimateLocal? = latest(key)

  fun activeFor(visit: String): MealEstimateLocal? =
    row("visit=? AND status IN ('sending','dispatching')", visit)

  /**
   * Takes at most 16 active rows, oldest first. Each id is read again through get, and mapNotNull
   * drops any row that is gone by then.
   */
  fun unfinished(): List<MealEstimateLocal> =
    nativeStore.query(
      "SELECT id FROM meal_estimate WHERE status IN ('sending','dispatching') ORDER BY created_ms LIMIT 16",
    ).use { cursor ->
      buildList { while (cursor.moveToNext()) add(cursor.getString(0)) }
    }.mapNotNull(::get)

  fun insert(r: MealEstimateLocal) {
    nativeStore.transaction {
      // The check and the insert share one transaction, so a visit holds at most one row in
      // 'sending' or 'dispatching'.
      activeFor(r.visit)?.let { throw IllegalStateException("estimate_busy") }
      val last = nativeStore.query("SELECT max(created_ms) FROM meal_estimate WHERE visit=?", r.visit)
        .use { cursor -> if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getLong(0) else null }
      // created_ms is bumped past the visit's newest row, e.g. last 1000 and r.createdMs 1000
      // gives 1001. addExact throws instead of wrapping at Long.MAX_VALUE.
      val created = if (last != null && r.createdMs <= last) Math.addExact(last, 1) else r.createdMs
      // updated_ms keeps the caller's original createdMs. The result columns start null and retry
      // starts at 0.
      nativeStore.insert(
        "meal_estimate",
        "id,visit,role,language,title,text,images,input_sig,status,error,result,model,prompt_version,estimated_s,estimated_n,retry,process,created_ms,updated_ms",
        listOf(
          r.id, r.visit, r.role, r.language, r.title.toByteArray(), r.text.toByteArray(),
          r.images.toString(), r.inputSig, r.status, null, null, null, null, null, null, 0, r.process,
          created, r.createdMs,
        ),
      )
    }
  }

  fun move(
    id: String,
    from: Set<String>,
    to: String,
    error: String? = null,
    result: JSONObject? = null,
    process: String? = null,
    retry: Boolean? = null,
  ): Boolean = nativeStore.transaction {
    // Returns false when the row is missing or its status is not in from, so a stale caller cannot
    // overwrite a newer state.
    val now = get(id) ?: return@transaction false
    if (now.status !in from) return@transaction false
    // getJSONObject throws if a result has no estimatedAt. "s" must be a numeric string and "n" an
    // int.
    val stamp = result?.getJSONObject("estimatedAt")
    // Instant normalises seconds and nanos before they are stored
    val instant = stamp?.let { Instant.ofEpochSecond(it.getString("s").toLong(), it.getInt("n").toLong()) }
    val answer = result?.optJSONObject("estimate")
    // status and error are always overwritten, so a null error clears the old one. coalesce keeps
    // the stored value for the other columns when their argument is null.
    nativeStore.exec(
      "UPDATE meal_estimate SET status=?,error=?,result=coalesce(?,result),model=coalesce(?,model),prompt_version=coalesce(?,prompt_version),estimated_s=coalesce(?,estimated_s),estimated_n=coalesce(?,estimated_n),process=coalesce(?,process),retry=coalesce(?,retry),updated_ms=? WHERE id=?",
      to, error, answer?.let(::canonical)?.toByteArray(), result?.nullable("model"),
      result?.nullable("promptVersion"), instant?.epochSecond, instant?.nano,
      process, retry?.let { if (it) 1 else 0 }, java.lang.System.currentTimeMillis(), id,
    )
    true
  }

  private fun row(where: String, vararg args: Any): MealEstimateLocal? =
    nativeStore.query(
      "SELECT id,visit,role,language,title,text,images,input_sig,status,error,result,model," +
        "prompt_version,estimated_s,estimated_n,retry,process,created_ms " +
        "FROM meal_estimate WHERE $where LIMIT 1",
      *args,
    ).use { cursor ->
      if (!cursor.moveToFirst()) {
        null
      } else {
        MealEstimateLocal(
          cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
          String(cursor.getBlob(4), Charsets.UTF_8), String(cursor.getBlob(5), Charsets.UTF_8),
          JSONArray(cursor.getString(6)), cursor.getString(7),
          cursor.getString(8), if (cursor.isNull(9)) null else cursor.getString(9),
          if (cursor.isNull(10)) null else JSONObject(String(cursor.getBlob(10), Charsets.UTF_8)),
          if (cursor.isNull(11)) null else cursor.getString(11),
          if (cursor.isNull(12)) null else cursor.getString(12),
          if (cursor.isNull(13)) null else Instant.ofEpochSecond(cursor.getLong(13), cursor.getInt(14).toLong()),
          cursor.getInt(15) != 0, cursor.getString(16), cursor.getLong(17),
        )
      }
    }

  companion object {
    val TERMINAL = setOf("completed", "failed", "unknown", "cancelled")
    /**
     * These must match the status lists written into the queries above.
     */
    val ACTIVE = setOf("sending", "dispatching")

    /**
     * The signature covers the photo list in the given order, so reordering photos changes it.
     */
    fun inputSig(
      role: String,
      language: String,
      title: String,
      text: String,
      photos: List<String>,
    ): String = sha(
      canonical(
        json(
          "role" to role, "language" to language, "title" to title, "text" to text,
          "photos" to JSONArray(photos),
        ),
      ).toByteArray(),
    )

    /**
     * Any default language other than English maps to "ru".
     */
    fun language(): String = if (Locale.getDefault().language == "en") "en" else "ru"
  }
}
