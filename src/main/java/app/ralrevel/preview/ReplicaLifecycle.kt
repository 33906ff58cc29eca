package app.ralrevel.preview

import java.util.UUID
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject

/**
 * Drives one singleton replica row through the states minted, loading, catchup, releasing and
 * ready. Each call to step resumes from the stored state, so the work can spread over many calls
 * and carry on after a restart.
 */
class ReplicaLifecycle(private val s: NativeStore, private val http: PreviewTransport, private val sync: ReplicaSync) {
  /**
   * Status for display. ready also needs zero unverified files, while hydrated only reflects the
   * stored state.
   */
  data class Progress(val state: String, val page: Int, val pages: Int, val filesMissing: Long, val ready: Boolean, val error: String?, val hydrated: Boolean = false)

  /**
   * Reads the singleton row in the column order of the SELECT. Nullable columns are checked with
   * isNull first, so SQL NULL stays null instead of becoming 0. Returns null when no row exists
   * yet.
   */
  fun row(): ReplicaLifecycleRow? = s.query("SELECT generation,snapshot,state,h,pages,manifest_sha,page_hashes,inv_versions,inv_file_versions,applied_versions,applied_file_versions,released,ready_at,error FROM replica_lifecycle WHERE singleton=1").use { c ->
    if (!c.moveToFirst()) null else ReplicaLifecycleRow(1, c.getInt(0), if (c.isNull(1)) null else c.getBlob(1), c.getString(2), if (c.isNull(3)) null else c.getLong(3), if (c.isNull(4)) null else c.getInt(4), if (c.isNull(5)) null else c.getString(5), if (c.isNull(6)) null else c.getString(6), if (c.isNull(7)) null else c.getLong(7), if (c.isNull(8)) null else c.getLong(8), c.getLong(9), c.getLong(10), c.getInt(11), if (c.isNull(12)) null else c.getLong(12), if (c.isNull(13)) null else c.getString(13))
  }

  // Состояние ready: все страницы применены, файлы проверены, снимок освобождён.
  val hydrated: Boolean get() = row()?.state == "ready"
  fun progress(): Progress = progressOf(s)

  // Count of current file objects that are not verified yet.
  fun missingFiles(): Long = s.scalar("SELECT count(*) FROM file_object f CROSS JOIN entity e ON e.id=f.id AND e.rev=f.rev LEFT JOIN file_progress p ON p.id=f.id WHERE coalesce(p.verified,0)=0")

  /**
   * Replaces the lifecycle row with a fresh minted one under a new random snapshot id. Counters
   * and the released flag restart at zero, and the previous h is carried over so a later snapshot
   * can be compared against it.
   */
  private fun mint(generation: Int, h: Long?) { s.transaction {
    s.exec("DELETE FROM replica_lifecycle WHERE singleton=1")
    s.insert("replica_lifecycle", "singleton,generation,snapshot,state,h,pages,manifest_sha,page_hashes,inv_versions,inv_file_versions,applied_versions,applied_file_versions,released,ready_at,error", listOf(1,generation,uuid(UUID.randomUUID().toString()),"minted",h,null,null,null,null,null,0L,0L,0,null,null))
  } }
  /**
   * Writes the code into the row before throwing, so the error outlives the exception and appears
   * in progress(). The return type Nothing lets callers use it as a branch that never continues.
   */
  private fun fail(code: String): Nothing { s.transaction { s.exec("UPDATE replica_lifecycle SET error=? WHERE singleton=1", code) }; throw ReplicaStop(code) }
  /**
   * Generation 3 becomes 4, keeping the last known h.
   */
  private fun regenerate(r: ReplicaLifecycleRow) = mint(r.generation + 1, r.h)

  // Advances the replica lifecycle; returns true once the replica is ready.
  suspend fun step(maxPages: Int = 64, maxFiles: Int = 8, progress: (String)->Unit = {}): Boolean {
    // The first call ever creates generation 1 with no h.
    var r = row() ?: run { mint(1, null); row()!! }
    if (r.state == "ready") return true
    // A stored generation conflict stops every later call too, until the row is replaced.
    if (r.error == "replica_generation_conflict") throw ReplicaStop(r.error)

    if (r.state == "minted") {
      val snap = uuid(r.snapshot!!)
      // A 410, snapshot_failed or snapshot_released means this id cannot be used, so a new
      // generation is minted and the step returns false to be retried.
      val created = try {
        http.request("/diary/snapshots", json("kind" to "snapshotStart","purpose" to "replica","id" to snap))
      } catch (e: HttpFault) { if (e.status == 410 || e.code == "snapshot_failed" || e.code == "snapshot_released") { regenerate(r); return false } else throw e }
      var st = created
      var polls = 0
      while (st.getString("status") == "building") {
        // Polls every two seconds, at most 150 times, about five minutes, before check throws.
        check(++polls <= 150)
        delay(2000)
        st = try { http.request("/diary/snapshots/$snap") }
        catch (e: HttpFault) { if (e.status == 410) { regenerate(r); return false } else throw e }
      }
      if (st.getString("status") != "ready") { regenerate(r); return false }
      // The status must echo the minted id and carry no purpose field.
      check(st.getString("id") == snap && !st.has("purpose"))

      val inv = http.request("/diary/snapshots/$snap/inventory")
      val hashes = inv.getJSONArray("pageHashes")
      val h = st.getString("h").toLong()
      val pages = st.getInt("pages")
      // The inventory must agree with the status on id, h and page count, and list exactly one
      // hash per page.
      check(inv.getString("id") == snap && inv.getString("h").toLong() == h && inv.getInt("pages") == pages && hashes.length() == pages)
      // The manifest hash is recomputed over the canonical page hash list and must match both the
      // status and the inventory.
      if (sha(canonical(hashes).encodeToByteArray()) != st.getString("manifestSha") || inv.getString("manifestSha") != st.getString("manifestSha")) throw IllegalStateException("inventory_manifest")
      val incumbent = r.h
      // Rejects a snapshot older than the h carried from the previous generation. For example,
      // incumbent 120 with new h 100 fails, while equal values pass.
      if (incumbent != null && h < incumbent) fail("replica_generation_conflict")
      // Resets the sync cursor and enters loading in one transaction, so a crash cannot leave a
      // cursor for one snapshot while the row is still minted.
      s.transaction {
        s.exec("DELETE FROM sync")
        // an empty snapshot is complete right away
        s.insert("sync","singleton,snapshot,h,next_page,complete,feed_c,feed_i,through_c,context,pages", listOf(1,uuid(snap),h,0,if(pages==0) 1 else 0,h,255,null,canonical(st.getJSONObject("context")),pages))
        s.exec("UPDATE replica_lifecycle SET state='loading',h=?,pages=?,manifest_sha=?,page_hashes=?,inv_versions=?,inv_file_versions=?,applied_versions=0,applied_file_versions=0,error=NULL WHERE singleton=1", h,pages,st.getString("manifestSha"),canonical(hashes),inv.getString("versions").toLong(),inv.getString("fileVersions").toLong())
      }
      r = row()!!
    }

    if (r.state == "loading") {
      val hashes = JSONArray(r.page_hashes!!)
      try {
        // The page callback rejects a page whose raw value differs from the inventory entry at its
        // index, then adds to the applied counters. For example, 10 entities and 4 records add 14
        // versions, and 2 file-typed entities add 2 file versions.
        sync.snapshot(maxPages, { page -> progress("Загрузка дневника: страница $page из ${r.pages}") }, { page, p, raw ->
          if (raw != hashes.getString(page)) throw IllegalStateException("page_hash")
          val states = p.getJSONArray("states")
          val entities = objects(states)
          val revisions = p.getJSONObject("metrics").getJSONArray("records").length()
          val files = entities.count { it.optJSONObject("body")?.optJSONObject("inline")?.optString("type") == "file" }
          s.exec("UPDATE replica_lifecycle SET applied_versions=applied_versions+?,applied_file_versions=applied_file_versions+? WHERE singleton=1", (entities.size + revisions).toLong(), files.toLong())
        })
      } catch (e: HttpFault) { if (e.status == 410 || e.code == "snapshot_not_ready") { regenerate(r); return false } else throw e }
      // Loading continues across calls until the sync row is marked complete; the maxPages budget
      // can end a call early.
      if (s.scalar("SELECT complete FROM sync") != 1L) return false
      s.transaction { s.exec("UPDATE replica_lifecycle SET state='catchup' WHERE singleton=1") }
      r = row()!!
    }

    if (r.state == "catchup") {
      sync.pull()
      // Fetches at most maxFiles files per call; the step keeps returning false while any current
      // file object is unverified.
      sync.files(maxFiles)
      val missing = missingFiles()
      progress(if (missing > 0) "Фотографии догружаются: $missing" else "Проверка полноты офлайн-копии")
      if (missing > 0) return false
      val appliedVersions = r.applied_versions
      val exactVersions = r.inv_versions
      // Counts are compared against the inventory totals stored at minting. A mismatch or a
      // missing total fails hard instead of regenerating.
      if (exactVersions == null || appliedVersions != exactVersions) fail("replica_count_mismatch")
      val appliedFileVersions = r.applied_file_versions
      val exactFiles = r.inv_file_versions
      if (exactFiles == null || appliedFileVersions != exactFiles) fail("replica_count_mismatch")
      // Adds three counts of current rows whose reference is absent: comments without their parent
      // entity, attachments without their file object, and overrides without their target entity.
      val dangling = s.scalar("SELECT (SELECT count(*) FROM comment c JOIN entity e ON e.id=c.id AND e.rev=c.rev WHERE NOT EXISTS(SELECT 1 FROM entity p WHERE p.id=c.parent))+(SELECT count(*) FROM attachment a JOIN entity e ON e.id=a.id AND e.rev=a.rev WHERE NOT EXISTS(SELECT 1 FROM file_object f WHERE f.id=a.file))+(SELECT count(*) FROM entry_override o JOIN entity e ON e.id=o.id AND e.rev=o.rev WHERE NOT EXISTS(SELECT 1 FROM entity t WHERE t.id=o.target))")
      if (dangling != 0L) fail("replica_dangling_refs")
      s.transaction { s.exec("UPDATE replica_lifecycle SET state='releasing' WHERE singleton=1") }
      r = row()!!
    }

    if (r.state == "releasing") {
      val snap = uuid(r.snapshot!!)
      // Releases the server snapshot. An already-released reply is rebuilt locally as success, so
      // a retry after a lost response still completes.
      val released = try { http.delete("/diary/snapshots/$snap") }
      catch (e: HttpFault) { if (e.code == "snapshot_released") JSONObject().put("kind", "snapshotReleased").put("id", snap) else throw e }
      check(released.getString("kind") == "snapshotReleased" && released.getString("id") == snap)
      // ready_at is wall-clock milliseconds.
      s.transaction { s.exec("UPDATE replica_lifecycle SET state='ready',released=1,ready_at=? WHERE singleton=1", System.currentTimeMillis()) }
      progress("Готово · полная офлайн-копия")
      return true
    }
    // Reached only for a stored state none of the branches above recognise.
    return false
  }

  companion object {
    fun progressOf(s: NativeStore): Progress {
      // Without a row, reports state none with zeros; a null page count reads as 0.
      val row = s.query("SELECT state,pages,error FROM replica_lifecycle WHERE singleton=1").use { if (!it.moveToFirst()) null else Triple(it.getString(0), if (it.isNull(1)) 0 else it.getInt(1), if (it.isNull(2)) null else it.getString(2)) } ?: return Progress("none",0,0,0,false,null)
      // page is the sync cursor's next_page, or 0 when no sync row exists.
      val page = s.scalar("SELECT coalesce((SELECT next_page FROM sync WHERE singleton=1),0)").toInt()
      // Same count as missingFiles, repeated because this function has no instance to call it on.
      val missing = s.scalar("SELECT count(*) FROM file_object f CROSS JOIN entity e ON e.id=f.id AND e.rev=f.rev LEFT JOIN file_progress p ON p.id=f.id WHERE coalesce(p.verified,0)=0")
      val ready = row.first == "ready" && missing == 0L
      return Progress(row.first, page, row.second, missing, ready, row.third, row.first == "ready")
    }
  }
}
