/*
 * Builds the list of life events and daily metric samples that feed a summary, reading everything
 * inside one snapshot of the native store. Events come from grouped health records plus pending
 * authored entries that have no stored entity yet. Metrics come from committed and not-yet-synced
 * collector rows for steps and calories, plus one latest basal metabolic rate sample. Both methods
 * page with keyset queries of BATCH rows and count an estimated byte size, throwing once MAXIMUM
 * items or INPUT_BYTES would be exceeded. The companion turns the JSON source settings into a SQL
 * predicate that filters rows by origin, package and device.
 */
package app.ralrevel.preview

import android.database.Cursor
import app.ralrevel.preview.calc.EventKind
import app.ralrevel.preview.calc.LifeEvent
import app.ralrevel.preview.calc.ManualWorkout
import app.ralrevel.preview.calc.MealDetails
import app.ralrevel.preview.calc.Source
import java.time.Instant
import org.json.JSONObject

/**
 * Reads summary input through the store s; each public call runs in its own readSnapshot block, so
 * the queries inside it see consistent data.
 */
internal class NativeSummaryInput(private val s: NativeStore) {
  /**
   * Joins a seconds column and a nanoseconds column into one Instant.
   */
  private fun Cursor.at(seconds: Int, nanos: Int): Instant =
    Instant.ofEpochSecond(getLong(seconds), getInt(nanos).toLong())

  // Doubles are stored as their raw IEEE 754 bits.
  private fun Cursor.real(i: Int): Double? = if (isNull(i)) null else Double.fromBits(getLong(i))

  /**
   * Packages are stored as blobs and decoded here as UTF-8 text.
   */
  private fun Cursor.text(i: Int): String? = if (isNull(i)) null else String(getBlob(i), Charsets.UTF_8)

  /**
   * When only is non-null, returns just events of that kind, with the stored kind run counted as
   * exercise.
   */
  fun events(
    from: Instant,
    until: Instant,
    context: JSONObject,
    only: String? = null,
  ): List<LifeEvent> =
    s.readSnapshot {
      val list = mutableListOf<LifeEvent>()
      // Estimated size of the collected input, kept within INPUT_BYTES.
      var bytes = 0L
      for (group in HealthGroupReader(s).read(from, until, context, only)) {
        // Groups that are not visible in the window are skipped and add nothing to the budget.
        if (group.visible(from, until)) {
          val representative = group.representative
          val length = representative.pkg?.toByteArray(Charsets.UTF_8)?.size ?: 0
          // Each event costs 512 plus twice the package byte length, so a 20-byte package adds
          // 552.
          bytes += 512 + length * 2L
          // check throws IllegalStateException, ending the whole read rather than returning a
          // partial list.
          check(length <= 4096 && list.size < MAXIMUM && bytes <= INPUT_BYTES) { "summary_input_budget" }
          list.add(
            LifeEvent(
              representative.key,
              EventKind.valueOf(representative.kind.uppercase()),
              group.start,
              group.end,
              Source(representative.pkg),
              representative.modified ?: Instant.EPOCH,
              meal = group.meal,
              manualWorkout = group.energy?.let(::ManualWorkout),
              exerciseType = representative.exerciseType,
            ),
          )
        }
      }
      // Pending authored entries without a stored entity, read in pages of BATCH.
      var target = ByteArray(0)
      var count: Int
      // Pages are keyed on p.target and stop after a page shorter than BATCH; 32 rows means
      // another page starting after the last target.
      do {
        count = 0
        s.query(
          "SELECT p.target,p.kind,a.start_s,a.start_n,a.end_s,a.end_n,a.calories,a.protein,a.fat,a.carbs,a.energy,a.changed_s,a.changed_n FROM author_pending p JOIN desired_author a ON a.id=p.id AND a.rev=p.generation WHERE p.kind<>'visibility' AND NOT EXISTS(SELECT 1 FROM entity e WHERE e.id=p.target) AND NOT EXISTS(SELECT 1 FROM source_pending sp WHERE sp.id=p.target) AND coalesce(a.visibility,0)=0 AND (? IS NULL OR CASE WHEN p.kind='run' THEN 'exercise' ELSE p.kind END=?) AND p.target>? AND (a.start_s,a.start_n)<(?,?) AND (coalesce(a.end_s,a.start_s),coalesce(a.end_n,a.start_n))>=(?,?) ORDER BY p.target LIMIT $BATCH",
          only,
          only,
          target,
          until.epochSecond,
          until.nano,
          from.epochSecond,
          from.nano,
        ).use { rows ->
          while (rows.moveToNext()) {
            // Counted before the kind filter below, so skipped rows still keep paging going.
            count++
            target = rows.getBlob(0)
            bytes += 512
            check(list.size < MAXIMUM && bytes <= INPUT_BYTES)
            // Stored kind run is reported as exercise, with exercise type 56 set further down.
            val kind = if (rows.getString(1) == "run") "exercise" else rows.getString(1)
            // The query already filters on only, so this repeats that test on the mapped kind.
            if (only != null && only != kind) continue
            list.add(
              LifeEvent(
                uuid(target),
                EventKind.valueOf(kind.uppercase()),
                rows.at(2, 3),
                if (rows.isNull(4)) null else rows.at(4, 5),
                updatedAt = rows.at(11, 12),
                meal =
                  if (kind != "meal") null
                  else
                    MealDetails(
                      rows.real(6),
                      rows.real(7),
                      rows.real(8),
                      rows.real(9),
                    ),
                manualWorkout = rows.real(10)?.let(::ManualWorkout),
                exerciseType = if (rows.getString(1) == "run") 56 else null,
              ),
            )
          }
        }
      } while (count >= BATCH)
      // Group events come first, then pending entries ordered by target.
      list
    }

  /**
   * Steps and calories rows overlapping the window's interval are returned, followed by at most
   * one basal metabolic rate row.
   */
  fun metrics(w: NativeDayWindow, now: Instant, context: JSONObject): List<LifeEvent> =
    s.readSnapshot {
      val list = mutableListOf<LifeEvent>()
      // Estimated size of the collected input, kept within INPUT_BYTES.
      var bytes = 0L

      // Appends every row of the query to list and returns how many rows it read, which drives the
      // paging loop.
      fun collect(sql: String, vararg args: Any?): Int {
        var rows: Int
        s.query(sql, *args).use { cursor ->
          rows = 0
          while (cursor.moveToNext()) {
            // Column 7 is the full package length, even though column 6 is cut to 4096 characters.
            bytes += 512 + cursor.getInt(7) * 2L
            check(cursor.getInt(7) <= 4096 && list.size < MAXIMUM && bytes <= INPUT_BYTES) { "summary_input_budget" }
            rows++
            list.add(LifeEvent(uuid(cursor.getBlob(0)),
              when (cursor.getInt(1)) {
                3 -> EventKind.STEPS
                7 -> EventKind.ACTIVE_CALORIES
                8 -> EventKind.TOTAL_CALORIES
                else -> EventKind.BASAL_METABOLIC_RATE
              },
              cursor.at(2, 3),
              if (cursor.isNull(4)) null else cursor.at(4, 5),
              Source(cursor.text(6)),
              if (cursor.isNull(8)) Instant.EPOCH else cursor.at(8, 9),
              measurement = if (cursor.isNull(10)) cursor.real(11) else cursor.getLong(10).toDouble(),
            ))
          }
        }
        return rows
      }

      // Device ids are matched in their dashed UUID text form.
      val select = "SELECT m.id,m.code,m.start_s,m.start_n,m.end_s,m.end_n,substr(q.package,1,4096),length(q.package),m.modified_s,m.modified_n,m.i64,m.f64_bits FROM live m JOIN source q ON q.sid=m.source WHERE " +
        sourceFilter(context, "cast(q.origin AS BLOB)", "q.package", "cast(lower(hex(q.device)) AS BLOB)")
          .replace(
            "cast(lower(hex(q.device)) AS BLOB)",
            "cast(lower(substr(hex(q.device),1,8)||'-'||substr(hex(q.device),9,4)||'-'||substr(hex(q.device),13,4)||'-'||substr(hex(q.device),17,4)||'-'||substr(hex(q.device),21,12)) AS BLOB)",
          )

      // An empty blob sorts before every non-empty blob in SQLite, so the first page starts at the
      // lowest id.
      var after = ByteArray(0)
      while (collect(
          """WITH live AS (
          SELECT m.* FROM metric m JOIN entity e ON e.id=m.id AND e.rev=m.rev WHERE e.deleted=0 AND e.hidden=0 AND NOT EXISTS(SELECT 1 FROM collector_item i WHERE i.id=m.id AND i.status<>'synced')
          UNION ALL SELECT m.* FROM collector_metric m JOIN collector_item i ON i.id=m.id AND i.generation=m.rev LEFT JOIN entity e ON e.id=m.id WHERE i.status<>'synced' AND i.deleted=0 AND coalesce(e.hidden,0)=0
        ) $select AND m.code IN (3,7,8) AND m.id>? AND (m.start_s,m.start_n)<(?,?) AND (coalesce(m.end_s,m.start_s),coalesce(m.end_n,m.start_n))>(?,?) ORDER BY m.id LIMIT $BATCH""",
          after,
          w.end.epochSecond,
          w.end.nano,
          w.start.epochSecond,
          w.start.nano,
        ) >= BATCH
      ) {
        // The last row added is the highest id of the page, since only this query has run so far
        // and rows come in id order.
        after = uuid(list.last().id)
      }

      // Latest basal metabolic rate sample up to the end of the day or now.
      val upTo = minOf(w.end, now)
      // Sorted newest start first and limited to one row, this picks the latest sample starting at
      // or before the earlier of day end and now.
      collect(
        """WITH live AS (
          SELECT m.* FROM metric m JOIN entity e ON e.id=m.id AND e.rev=m.rev WHERE e.deleted=0 AND e.hidden=0 AND NOT EXISTS(SELECT 1 FROM collector_item i WHERE i.id=m.id AND i.status<>'synced')
          UNION ALL SELECT m.* FROM collector_metric m JOIN collector_item i ON i.id=m.id AND i.generation=m.rev LEFT JOIN entity e ON e.id=m.id WHERE i.status<>'synced' AND i.deleted=0 AND coalesce(e.hidden,0)=0
        ) $select AND m.code=23 AND m.f64_bits>0 AND m.f64_bits<9218868437227405312 AND (m.start_s,m.start_n)<=(?,?) ORDER BY m.start_s DESC,m.start_n DESC,m.id LIMIT 1""",
        upTo.epochSecond,
        upTo.nano,
      )
      list
    }

  /**
   * SQL snippets built here embed source values only as hex blob literals.
   */
  companion object {
    const val BATCH = 32
    const val MAXIMUM = 100_000
    const val INPUT_BYTES = 16 * 1024 * 1024

    fun sourceFilter(
      context: JSONObject,
      origin: String,
      pkg: String,
      device: String,
    ): String {
      // A missing or unknown mode and mode all apply no source restriction.
      val mode = context.optString("sourceMode", "unknown")
      if (mode in setOf("unknown", "all")) return "1"
      val sources = context.optJSONArray("sources")?.objects().orEmpty()
        .filter { it.getString("origin") == "HEALTH_CONNECT" }
      // Mode selected keeps only enabled matches, or nothing when none are enabled; other modes
      // use a CASE over all sources where the first WHEN to match decides, so after reversal later
      // sources in the array win, and unmatched rows pass.
      val enabled =
        if (mode == "selected") sources.filter { it.getBoolean("enabled") }.joinToString(" OR ") {
          matchClause(pkg, device, it)
        }.ifEmpty { "0" } else "CASE ${sources.reversed().joinToString(" ") {
          "WHEN ${matchClause(pkg, device, it)} THEN ${if (it.getBoolean("enabled")) "1" else "0"}"
        }} ELSE 1 END".takeIf { sources.isNotEmpty() } ?: "1"
      // Rows whose origin is absent or not Health Connect always pass the filter.
      return "($origin IS NULL OR $origin<>${blob("HEALTH_CONNECT")} OR ($enabled))"
    }

    /**
     * A source without a package matches only rows with a null package; one without a device
     * matches any device.
     */
    private fun matchClause(pkg: String, device: String, source: JSONObject): String {
      val package_ = source.nullable("package")?.let { blob(it) } ?: "NULL"
      val device_ = source.nullable("device")?.let { "$device=${blob(it)}" } ?: "1"
      return "($pkg IS $package_ AND $device_)"
    }

    // SQL hex blob literal of the text's UTF-8 bytes.
    private fun blob(text: String): String =
      "X'" + text.toByteArray(Charsets.UTF_8).joinToString("") { "%02x".format(it) } + "'"
  }
}
