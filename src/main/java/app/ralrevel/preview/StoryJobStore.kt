/*
 * Keeps local records of story jobs in the story_job table, one row per request id, filtered by
 * owner, installation and scope. insert creates a row in status sending only when that scope has
 * no active job. move, notFound and resend then make guarded local status changes, and apply
 * merges a server status JSON into the row. Each mutator rereads the row inside s.transaction and
 * returns false without writing when the row is missing or its state does not allow the change.
 * All reads go through rows.
 */
package app.ralrevel.preview

import org.json.JSONObject

class StoryJobStore(private val s: NativeStore) {
  fun get(id: String): StoryJobLocal? = rows("id=?", id).firstOrNull()

  /**
   * Newest first by ORDER; limit is put into the SQL text, not bound as an argument.
   */
  fun recent(ctx: FeedbackContext, limit: Int = 8): List<StoryJobLocal> =
    rows("owner=? AND installation=? AND scope=? ORDER BY $ORDER LIMIT $limit", ctx.owner, ctx.installation, ctx.scope)

  /**
   * Returns the newest job whose status is one of the ACTIVE values; insert needs this to be null.
   */
  fun active(ctx: FeedbackContext): StoryJobLocal? =
    rows(
      "owner=? AND installation=? AND scope=? AND status IN ('sending','accepted','preparing','prepared','dispatching','running') ORDER BY $ORDER LIMIT 1",
      ctx.owner, ctx.installation, ctx.scope,
    ).firstOrNull()

  /**
   * In SQL, AND binds tighter than OR, so this matches active jobs plus completed jobs whose acked
   * is still 0, capped at 8 rows.
   */
  fun unfinished(ctx: FeedbackContext): List<StoryJobLocal> =
    rows(
      "owner=? AND installation=? AND scope=? AND (status IN ('sending','accepted','preparing','prepared','dispatching','running') OR status='completed' AND acked=0) ORDER BY $ORDER LIMIT 8",
      ctx.owner, ctx.installation, ctx.scope,
    )

  fun insert(ctx: FeedbackContext, id: String, range: StoryPeriods.Range, body: JSONObject, process: String): StoryJobLocal =
    s.transaction {
      // Throws IllegalStateException with message story_busy when the scope already has an active
      // job, so insert refuses to start a second one.
      check(active(ctx) == null) { "story_busy" }
      val now = System.currentTimeMillis()
      // created_ms stays strictly increasing within one owner/installation/scope
      val seq = maxOf(now, s.scalar("SELECT coalesce(max(created_ms),-1)+1 FROM story_job WHERE owner=? AND installation=? AND scope=?", ctx.owner, ctx.installation, ctx.scope))
      s.insert(
        "story_job",
        "id,owner,installation,scope,period,start_day,end_day,body,status,error,prepared,total,report_id,report_rev,previous,acked,retry,process,created_ms,updated_ms",
        listOf(
          id, ctx.owner, ctx.installation, ctx.scope, range.period, range.start.toString(), range.end.toString(),
          body.canonical(), "sending", null, 0, 0, null, null, null, 0, "none", process, seq, now,
        ),
      )
      // Rereads the row so the returned object holds the stored values, such as the canonical body
      // string.
      checkNotNull(get(id))
    }

  /**
   * Compare-and-set on status: it writes only when the current status is in from. error is always
   * overwritten, so leaving it out clears any earlier error, while a null process keeps the stored
   * one through coalesce.
   */
  fun move(id: String, from: Set<String>, to: String, error: String? = null, process: String? = null): Boolean =
    s.transaction {
      val row = get(id) ?: return@transaction false
      if (row.status !in from) return@transaction false
      s.exec(
        "UPDATE story_job SET status=?,error=?,process=coalesce(?,process),updated_ms=? WHERE id=?",
        to, error, process, System.currentTimeMillis(), id,
      )
      true
    }

  fun notFound(id: String): Boolean =
    s.transaction {
      val row = get(id) ?: return@transaction false
      // Only sending, or interrupted with error status_unknown, becomes interrupted with error
      // not_sent; any other state leaves the row unchanged and returns false.
      val next = afterNotFound(row.status, row.error) ?: return@transaction false
      s.exec("UPDATE story_job SET status=?,error=?,updated_ms=? WHERE id=?", next.first, next.second, System.currentTimeMillis(), id)
      true
    }

  fun resend(id: String, process: String): Boolean =
    s.transaction {
      val row = get(id) ?: return@transaction false
      // Only interrupted/not_sent rows, the state notFound produces, can go back to sending; error
      // is cleared and process replaced.
      if (!canResend(row.status, row.error)) return@transaction false
      s.exec(
        "UPDATE story_job SET status='sending',error=NULL,process=?,updated_ms=? WHERE id=?",
        process, System.currentTimeMillis(), id,
      )
      true
    }

  fun apply(id: String, j: JSONObject): Boolean =
    s.transaction {
      val row = get(id) ?: return@transaction false
      // org.json getString and getJSONObject throw JSONException when a key is missing, so a
      // malformed update throws instead of returning false.
      if (j.getString("requestId") != id) return@transaction false
      // a finished job only accepts an update that repeats its final status
      if ((row.status == "completed" || row.status == "empty" || row.status == "failed" || row.status == "cancelled") &&
        j.getString("status") != row.status
      ) return@transaction false
      val status = j.getString("status")
      // An unknown status throws IllegalArgumentException; a finished row given a different status
      // has already returned false above.
      require(status in SERVER)
      val stage = j.getJSONObject("stage")
      val report = j.optJSONObject("report")
      // Report id and rev keep their stored values when the update has no report;
      // acked=max(acked,?) means a 1 never drops back to 0. rev arrives as a string and is parsed
      // to Long.
      s.exec(
        "UPDATE story_job SET status=?,error=?,prepared=?,total=?,report_id=coalesce(?,report_id),report_rev=coalesce(?,report_rev),previous=?,acked=max(acked,?),retry=?,updated_ms=? WHERE id=?",
        status, j.nullable("error"), stage.getInt("prepared"), stage.getInt("total"),
        report?.getString("id"), report?.getString("rev")?.toLong(),
        j.nullable("previous"), if (j.getBoolean("acked")) 1 else 0, j.getString("retry"),
        System.currentTimeMillis(), id,
      )
      true
    }

  /**
   * where is spliced into the SQL text, so values go in args as bound parameters. The cursor
   * indexes below follow the order of columns, so changing one means changing the other.
   */
  private fun rows(where: String, vararg args: Any?): List<StoryJobLocal> =
    s.query("SELECT $columns FROM story_job WHERE $where", *args).use {
      buildList {
        while (it.moveToNext()) add(
          StoryJobLocal(
            id = it.getString(0),
            owner = it.getString(1),
            installation = it.getString(2),
            scope = it.getString(3),
            period = it.getString(4),
            start = it.getString(5),
            end = it.getString(6),
            body = it.getString(7),
            status = it.getString(8),
            error = if (it.isNull(9)) null else it.getString(9),
            prepared = it.getInt(10),
            total = it.getInt(11),
            report = if (it.isNull(12)) null else it.getString(12),
            reportRev = if (it.isNull(13)) null else it.getLong(13),
            previous = if (it.isNull(14)) null else it.getString(14),
            acked = it.getInt(15) != 0,
            retry = it.getString(16),
            process = it.getString(17),
            createdMs = it.getLong(18),
          ),
        )
      }
    }

  companion object {
    /**
     * rowid breaks ties between rows with equal created_ms.
     */
    const val ORDER = "created_ms DESC,rowid DESC"
    private const val columns =
      "id,owner,installation,scope,period,start_day,end_day,body,status,error,prepared,total,report_id,report_rev,previous,acked,retry,process,created_ms"
    /**
     * Same statuses as the literal IN lists in active and unfinished.
     */
    val ACTIVE = setOf("sending", "accepted", "preparing", "prepared", "dispatching", "running")
    /**
     * Statuses apply accepts; sending and interrupted are not in it, so apply rejects them.
     */
    val SERVER = setOf("accepted", "preparing", "prepared", "dispatching", "running", "completed", "empty", "failed", "cancelled", "retryable", "unknown")

    fun afterNotFound(status: String, error: String?): Pair<String, String>? =
      when {
        status == "sending" -> "interrupted" to "not_sent"
        status == "interrupted" && error == "status_unknown" -> "interrupted" to "not_sent"
        else -> null
      }

    fun canResend(status: String, error: String?): Boolean =
      status == "interrupted" && error == "not_sent"

    /**
     * True for interrupted rows with any other error, including null or status_unknown.
     */
    fun canCheck(status: String, error: String?): Boolean =
      status == "interrupted" && error != "not_sent" && error != "context_changed"
  }
}
