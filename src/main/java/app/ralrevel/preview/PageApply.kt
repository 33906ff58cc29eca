/*
 * Applies pages of synced JSON to a NativeStore: metric packets become metric and point rows, and
 * state objects become rows in per-kind tables. Non-local metrics and every state pass through
 * header first, which keeps the newest revision of each id in entity and files other revisions in
 * history; then the kind's own rows are written for that revision. Source and context descriptions
 * are deduplicated through hash-keyed dictionary tables. snapshot applies all metrics and then all
 * states, while feed interleaves both by commit number and index.
 */
package app.ralrevel.preview

import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject

class PageApply(
  private val store: NativeStore,
  metricsRegistry: JSONObject
) {
  /**
   * Maps each registry key to its integer code. metrics looks up each meta entry's metric name
   * here, and getValue throws when the name is absent.
   */
  private val codes = metricsRegistry.keys().asSequence()
    .associateWith { key -> metricsRegistry.getJSONObject(key).getInt("code") }
  private fun decode(obj: JSONObject, key: String): ByteArray? =
    obj.nullable(key)?.let { Base64.decode(it, Base64.DEFAULT) }
  private fun id(obj: JSONObject, key: String): ByteArray? = obj.nullable(key)?.uuid()

  // Returns the key of the row whose hash matches the canonical form of obj, inserting a new row when none exists.
  private fun dictionary(
    table: String,
    columns: String,
    values: List<Any?>,
    obj: JSONObject
  ): Long {
    // Equal canonical forms give equal hashes, so the same source or context seen in different
    // packets resolves to one key.
    val hash = canonical(obj).toByteArray().sha().toByteArray()
    store.query("SELECT ${if (table == "source") "sid" else "cid"} FROM $table WHERE hash=?", hash).use {
      if (it.moveToFirst()) return it.getLong(0)
    }
    // Keys are the current maximum plus one, so an empty table starts at 1 and a table whose
    // highest sid is 7 gets 8.
    val key = store.scalar("SELECT coalesce(max(${if (table == "source") "sid" else "cid"}),0)+1 FROM $table")
    store.insert(table, columns, listOf(key, hash) + values)
    return key
  }

  /**
   * Reconciles obj's revision with the entity row for its id and returns the id bytes with the
   * incoming revision, which callers attach to every row they write. A missing at defaults commit
   * and ordinal to 0.
   */
  private fun header(obj: JSONObject, kind: String): Pair<ByteArray, Long> {
    val identity = obj.getString("id").uuid()
    val incoming = obj.getString("rev").toLong()
    val at = obj.optJSONObject("at")
    val commit = at?.getString("c")?.toLong() ?: 0L
    val ordinal = at?.getInt("i") ?: 0
    val hidden = obj.time("hiddenAt")
    val current = store.query(
      "SELECT kind,rev,deleted,hidden,commit_no,ordinal,hidden_s,hidden_n FROM entity WHERE id=?",
      identity
    )
    current.use { cursor ->
      if (cursor.moveToFirst()) {
        // An id already stored under one kind cannot be reapplied as another, because check throws
        // IllegalStateException.
        check(cursor.getString(0) == kind)
        // A negative result means the stored revision is older. With stored 5 and incoming 7, the
        // rev 5 row is copied into history and entity is overwritten with rev 7. With incoming 3,
        // a rev 3 history row is added and entity stays at 5.
        val compare = cursor.getLong(1).compareTo(incoming)
        if (compare < 0) store.exec(
          "INSERT OR IGNORE INTO history SELECT id,rev,deleted,hidden,commit_no,ordinal,hidden_s,hidden_n FROM entity WHERE id=?",
          identity
        )
        if (compare > 0) {
          store.insert(
            "history",
            "id,rev,deleted,hidden,commit_no,ordinal,hidden_s,hidden_n",
            listOf(
              identity,
              incoming,
              obj.getBoolean("deleted"),
              obj.getBoolean("hidden"),
              commit,
              ordinal
            ) + hidden
          )
        }
        // An equal or older incoming revision never changes the entity row. Only memory kinds with
        // an at position get commit and ordinal refreshed, on whichever row holds that revision.
        if (compare >= 0) {
          if (kind.startsWith("memory") && at != null) {
            if (compare == 0) {
              store.exec("UPDATE entity SET commit_no=?,ordinal=? WHERE id=? AND rev=?", commit, ordinal, identity, incoming)
            } else {
              store.exec("UPDATE history SET commit_no=?,ordinal=? WHERE id=? AND rev=?", commit, ordinal, identity, incoming)
            }
          }
          return identity to incoming
        }
        // Reached only when the incoming revision is newer, after the history copy above has
        // preserved the row being replaced. The two-element hidden time fills hidden_s and
        // hidden_n.
        store.exec(
          "UPDATE entity SET rev=?,deleted=?,hidden=?,commit_no=?,ordinal=?,hidden_s=?,hidden_n=? WHERE id=?",
          incoming,
          if (obj.getBoolean("deleted")) 1 else 0,
          if (obj.getBoolean("hidden")) 1 else 0,
          commit,
          ordinal,
          hidden[0],
          hidden[1],
          identity
        )
      } else store.insert(
        "entity",
        "id,kind,rev,deleted,hidden,commit_no,ordinal,hidden_s,hidden_n",
        listOf(identity, kind, incoming, obj.getBoolean("deleted"), obj.getBoolean("hidden"), commit, ordinal) + hidden
      )
    }
    return identity to incoming
  }

  /**
   * Spreads a metric value across the four columns bpm, i64, f64_bits and decimal_value, filling
   * exactly one of them. A null object yields four nulls, and an object with none of the known
   * keys throws. f64 arrives as a hex bit pattern parsed as unsigned, so patterns with the top bit
   * set are stored as negative longs.
   */
  private fun value(obj: JSONObject?): List<Any?> =
    if (obj == null) listOf(null, null, null, null)
    else if (obj.has("bpm")) listOf(obj.getString("bpm").toLong(), null, null, null)
    else if (obj.has("i64")) listOf(null, obj.getString("i64").toLong(), null, null)
    else if (obj.has("f64")) listOf(null, null, java.lang.Long.parseUnsignedLong(obj.getString("f64"), 16), null)
    else if (obj.has("decimal")) listOf(null, null, null, obj.getString("decimal"))
    else throw IllegalStateException("Unsupported metric value")

  /**
   * When local is true, records go to collector_metric and collector_point, and id and rev are
   * taken straight from the record. header is skipped, so no entity or history bookkeeping
   * happens.
   */
  fun metrics(packet: JSONObject, local: Boolean = false) {
    val contextList = packet.getJSONArray("meta").objects()
    // At most 32 meta entries are accepted per packet, and records refer to them by index.
    check(contextList.size <= 32)
    val contexts = contextList.map { item ->
      val source = item.getJSONObject("source")
      val sid = dictionary(
        "source",
        "sid,hash,origin,device,package,namespace,label",
        listOf(
          source.getString("origin"),
          source.getString("device").uuid(),
          source.bytes("package"),
          source.bytes("namespace"),
          source.bytes("deviceLabel")
        ),
        source
      )
      // Only these four fields form the context hash, so items that differ in any other field
      // share one cid.
      val context = json(
        "zone" to item.get("zone"),
        "startOffset" to item.get("startOffset"),
        "endOffset" to item.get("endOffset"),
        "stream" to item.get("stream")
      )
      val cid = dictionary(
        "context",
        "cid,hash,zone,start_offset,end_offset,stream",
        listOf(
          item.getString("zone"),
          item.longOrNull("startOffset"),
          item.longOrNull("endOffset"),
          id(item, "stream")
        ),
        context
      )
      sid to cid
    }
    packet.getJSONArray("records").objects().forEach { record ->
      check(!record.has("file"))
      val (identity, revision) = if (local) {
        record.getString("id").uuid() to record.getString("rev").toLong()
      } else header(record, "metric")
      val meta = record.getInt("meta")
      // A meta index outside the list throws IndexOutOfBoundsException.
      val (sid, cid) = contexts[meta]
      val single = record.optJSONObject("single")
      val points = record.optJSONArray("points")
      // point_count is the length of the points array, or 1 when the record holds a single value
      // instead. When single is absent, its time, component and value columns stay null.
      store.insert(
        if (local) "collector_metric" else "metric",
        "id,rev,source,code,raw_key,context,source_version,source_order,modified_s,modified_n,start_s,start_n,end_s,end_n,point_count,single_s,single_n,component,bpm,i64,f64_bits,decimal_value",
        listOf(identity, revision, sid, codes.getValue(contextList[meta].getString("metric")), decode(record, "key"), cid, record.getString("sourceVersion").toLong(), record.longOrNull("sourceOrder")) +
          record.time("modified") +
          record.time("start") +
          record.time("end") +
          listOf(points?.length() ?: 1) +
          (single?.time("at") ?: listOf(null, null)) +
          listOf(single?.getInt("component")) +
          value(single?.getJSONObject("value"))
      )
      val manual = record.optJSONObject("manual")
      if (manual != null) PersonalNative(store).measurement(identity, revision, manual, local)
      // Each point row is numbered by its position in the array, starting at 0.
      points?.objects()?.forEachIndexed { ordinal, point ->
        store.insert(
          if (local) "collector_point" else "point",
          "id,rev,ordinal,component,at_s,at_n,bpm,i64,f64_bits,decimal_value",
          listOf(identity, revision, ordinal, point.getInt("component")) +
            point.time("at") +
            value(point.getJSONObject("value"))
        )
      }
    }
  }

  /**
   * Reads the kind from body.inline.type, runs header for it, then writes the kind-specific rows
   * tagged with the same id and revision. These rows are written whether header made that revision
   * current or filed it into history. Kinds outside the when throw IllegalStateException.
   */
  fun state(obj: JSONObject) {
    val body = obj.getJSONObject("body").getJSONObject("inline")
    val kind = body.getString("type")
    val (identity, revision) = header(obj, kind)
    val common = listOf(identity, revision)
    when (kind) {
      "boundary" -> {
        // A boundary is both handed to DayWindowStore and stored as its own boundary row.
        DayWindowStore(store).put(identity, revision, body)
        store.insert(
          "boundary",
          "id,rev,day,start_s,start_n,end_s,end_n,zone,rule",
          common + listOf(body.getString("day")) +
            body.time("start") + body.time("end") +
            listOf(body.getString("zone"), body.getInt("rule"))
        )
      }
      "coreAuthor" -> AuthorNative(store).put(identity, revision, AuthorValue.read(body))
      "file" -> store.insert(
        "file_object",
        "id,rev,sha,bytes,media_type,storage_key,legacy_name",
        common + listOf(body.getString("sha"), body.getString("bytes").toLong(), body.getString("mediaType"), body.getString("storageKey").uuid(), body.bytes("legacyName"))
      )
      "settings" -> SettingsNative(store).put(identity, revision, body)
      "session" -> {
        // When absent, remainderNanos defaults to 0 and state defaults to ACTIVE.
        store.insert(
          "session",
          "id,rev,device,platform,local_version,start_s,start_n,end_s,end_n,active_ms,remainder_nanos,day,zone,rule,closed,state",
          common + listOf(body.getString("device").uuid(), body.getString("platform"), body.getString("localVersion").toLong()) +
            body.time("start") +
            body.time("end") +
            listOf(body.getString("activeMs").toLong(), body.optInt("remainderNanos"), body.getString("day"), body.getString("zone"), body.getInt("rule"), body.getBoolean("closed"), body.optString("state", "ACTIVE"))
        )
        // Writes one app_total row per entry in apps, each sharing the session's id and revision.
        body.getJSONArray("apps").objects().forEach { app ->
          store.insert(
            "app_total",
            "id,rev,app,label,active_ms,remainder_nanos",
            common + listOf(app.getString("app"), app.bytes("label"), app.getString("activeMs").toLong(), app.optInt("remainderNanos"))
          )
        }
      }
      "mindfulness", "calendar", "meal", "sleep", "plannedExercise", "exercise" -> CoreEventApply(store).put(identity, revision, body)
      "profile", "goal" -> PersonalNative(store).put(identity, revision, body)
      "medicalDocument" -> MedicalNative(store).put(identity, revision, body)
      "dayReview", "message" -> ReviewNative(store).put(identity, revision, body)
      "savedReport" -> SavedReportNative(store).put(identity, revision, body)
      "reportClarification" -> ClarificationNative(store).put(identity, revision, body)
      "memoryReceipt", "memoryRevision", "memoryLinks", "memoryNote" -> {
        MemoryNative(store).put(identity, revision, body)
        // Only memory notes refresh the search index, and only after MemoryNative has stored them.
        if (kind == "memoryNote") MemorySearchIndex(store).refresh(identity)
      }
      "note" -> {
        store.insert(
          "note",
          "id,rev,day,at_s,at_n,zone,title,text,original,legacy_key,legacy_revision,updated_s,updated_n,end_s,end_n",
          common + listOf(body.getString("day")) +
            body.time("at") +
            listOf(body.getString("zone"), body.bytes("title"), body.bytes("text"), id(body, "original"), decode(body, "legacyKey"), body.longOrNull("legacyRevision")) +
            body.time("updated") +
            body.time("end")
        )
        // Each photo becomes an attachment row whose ordinal is its array index.
        body.getJSONArray("photos").let { photos ->
          for (index in 0 until photos.length()) {
            store.insert("attachment", "id,rev,ordinal,file", common + listOf(index, photos.getString(index).uuid()))
          }
        }
      }
      "comment" -> {
        val parent = body.optJSONObject("legacyParent")
        store.insert(
          "comment",
          "id,rev,parent,at_s,at_n,text,original,legacy_parent,legacy_revision",
          common + listOf(body.getString("parent").uuid()) +
            body.time("at") +
            listOf(body.bytes("text"), id(body, "original"), parent?.let { decode(it, "key") }, parent?.longOrNull("sourceRevision"))
        )
      }
      "override" -> {
        // time_set records whether a time object was present. When it was not, the four start and
        // end columns are null.
        val time = body.optJSONObject("time")
        // visibility_hidden is null when the field is absent or JSON null, and otherwise holds the
        // boolean.
        store.insert(
          "entry_override",
          "id,rev,target,title,time_set,start_s,start_n,end_s,end_n,historical_only,legacy_key,changed_s,changed_n,visibility_hidden",
          common + listOf(body.getString("target").uuid(), body.bytes("title"), time != null) +
            (time?.time("start") ?: listOf(null, null)) +
            (time?.time("end") ?: listOf(null, null)) +
            listOf(body.getBoolean("historicalOnly"), decode(body, "legacyKey")) +
            body.time("changed") +
            listOf(if (body.isNull("visibilityHidden")) null else body.getBoolean("visibilityHidden"))
        )
      }
      else -> throw IllegalStateException("Unsupported state")
    }
  }

  fun snapshot(page: JSONObject) {
    // All metrics are applied before any state, and states are applied in array order.
    metrics(page.getJSONObject("metrics"))
    page.getJSONArray("states").objects().forEach(::state)
  }

  fun feed(page: JSONObject) {
    val metrics = page.getJSONObject("metrics")
    // Metric records are tagged true and changes false, then both are merged into one list.
    val records = metrics.getJSONArray("records").objects().map { Triple(it.getJSONObject("at"), true, it) } +
      page.getJSONArray("changes").objects().map { Triple(it.getJSONObject("at"), false, it.getJSONObject("state")) }
    // Sorting by commit number and then index replays everything in commit order, so a change at c
    // 4, i 0 runs before a metric at c 4, i 1. The sort is stable, so on equal positions metrics
    // stay ahead of changes. Each metric is rewrapped with the whole meta array so its meta index
    // still resolves.
    records.sortedWith(compareBy({ it.first.getString("c").toLong() }, { it.first.getInt("i") })).forEach { (_, isMetric, payload) ->
      if (isMetric) metrics(json("meta" to metrics.getJSONArray("meta"), "records" to JSONArray().put(payload)))
      else state(payload)
    }
  }
}
