/*
 * Advances a staged replacement by one step and returns a ReplaceHydration result. Each step opens
 * or reuses the job's new database, then does exactly one of three things: it runs a batch of
 * pending file transfers, advances the replica lifecycle by a batch of pages, or, once hydration
 * is done, seeds and verifies the replica. Before each unit of work, the job's reserve gate is
 * asked for space. Any out-of-space error anywhere in an exception's cause chain becomes a "space"
 * result with a shortfall. The single open store is shared state, guarded by the synchronized
 * store and close methods.
 */
package app.ralrevel.preview

import android.content.Context
import android.database.sqlite.SQLiteFullException
import android.provider.Settings
import android.system.ErrnoException
import android.system.OsConstants
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

class ReplaceStaging(
  private val context: Context,
  private val registry: () -> JSONObject,
  private val link: DeviceLink,
  private val oldStore: NativeStore,
  transport: () -> PreviewTransport = {
    PreviewTransport(link.authorizer("staging"))
  },
  private val reserve: (ReplaceJob) -> ReplaceReserve,
) {
  // Only one store stays open at a time, keyed by database name.
  private var open: Pair<String, NativeStore>? = null
  private val http = transport()
  internal var syncHook: ((ReplicaSync) -> Unit)? = null

  @Synchronized
  fun store(db: String): NativeStore {
    // Asking for the same name returns the cached store. Asking for a different name closes the
    // old store first, so switching from a to b leaves only b open.
    open?.let { if (it.first == db) return it.second; it.second.close() }
    return NativeStore(PreviewDatabase.open(context, db)).also { open = db to it }
  }

  @Synchronized
  fun close() { open?.second?.close(); open = null }

  @Throws(BackupFault::class, InterruptedException::class)
  fun step(j: ReplaceJob, progress: (String) -> Unit): ReplaceHydration {
    // Both newDb and newFiles are required. If either is null, the step fails with replace_unbound
    // before any space is reserved.
    val db = j.newDb ?: return ReplaceHydration("failed", "replace_unbound")
    val files = File(context.filesDir, j.newFiles ?: return ReplaceHydration("failed", "replace_unbound"))
    val gate = reserve(j)
    gate.ensure(j, ReplicaWork("metadata:step", 0))
    val store = store(db)
    // Last work item the sync asked space for; used to size the shortfall on ENOSPC.
    var plan: ReplicaWork? = null
    val sync = ReplicaSync(store, PageApply(store, registry()), http, files)
    val lifecycle = ReplicaLifecycle(store, http, sync)
    // Each work item the sync plans is recorded and then reserved through the gate, so a later
    // ENOSPC can size the shortfall from the last item.
    sync.plan = {
      plan = it
      gate.ensure(j, it)
    }
    syncHook?.invoke(sync)
    return try {
      // File hydration comes before page stepping. While current-revision files remain unverified
      // (a missing progress row counts as unverified) and the lifecycle is in catchup or ready,
      // only a file batch runs and the step reports progress.
      if (store.scalar(
          "SELECT count(*) FROM file_object f CROSS JOIN entity e ON e.id=f.id AND e.rev=f.rev " +
            "LEFT JOIN file_progress p ON p.id=f.id WHERE coalesce(p.verified,0)=0"
        ) > 0 && ReplaceLifecycleView.of(store).state in setOf("catchup", "ready")
      ) {
        runBlocking { sync.files(ReplaceStaging.FILES) }
        return ReplaceHydration("progress")
      }
      // An already hydrated lifecycle skips the page batch.
      val done = lifecycle.hydrated || runBlocking {
        lifecycle.step(ReplaceStaging.PAGES, 0) { progress(it) }
      }
      if (!done) return ReplaceHydration("progress")
      // Seeding and verification get their own reservation and run only after hydration is
      // complete.
      gate.ensure(j, ReplicaWork("metadata:seed", 0))
      seed(j, store)
      verify(j, store)
    } catch (e: Exception) {
      // Cancellation is rethrown so it is never turned into a hydration result.
      if (e is CancellationException) throw e
      if (noSpace(e)) {
        val work = plan ?: ReplicaWork("metadata:step", 0)
        // A failure to reserve the stop item is ignored so that the space result is still
        // returned.
        try { gate.ensure(j, ReplicaWork("metadata:stop", work.bytes)) } catch (_: IOException) {}
        ReplaceHydration("space", shortfall = gate.shortfall(work))
      } else if (e is ReplicaStop) {
        ReplaceHydration("failed", e.message ?: "replica_stop")
      } else throw e
    }
  }

  private fun seed(j: ReplaceJob, store: NativeStore) {
    // An existing usage boundary means the seeds are already written, so repeated steps do not
    // seed again.
    if (UsageBoundary.of(store) != null) return
    val device = oldStore.query("SELECT device FROM collector_config WHERE singleton=1").use {
      if (it.moveToFirst()) it.getBlob(0) else null
    }
    val lifecycle = LocalDayReader(store, File(".")).context()
    // A missing boot count setting reads as 0.
    val boot = Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, 0)
    ReplaceSeeds.write(store, j.c, device, lifecycle, boot)
  }

  @Throws(BackupFault::class)
  private fun verify(j: ReplaceJob, store: NativeStore): ReplaceHydration {
    val lifecycle = ReplaceLifecycleView.of(store)
    // Checks run in a fixed order, and the first one that fails returns its reason.
    if (lifecycle.state != "ready" || lifecycle.released != 1) {
      return ReplaceHydration("failed", "replica_not_ready")
    }
    val unavailable = store.scalar(
      "SELECT count(*) FROM file_object f CROSS JOIN entity e ON e.id=f.id AND e.rev=f.rev " +
        "LEFT JOIN file_progress p ON p.id=f.id WHERE coalesce(p.verified,0)=0"
    )
    if (unavailable != 0L) return ReplaceHydration("failed", "replica_files_missing")
    val finish = j.result ?: return ReplaceHydration("failed", "result_missing")
    val head = (finish["head"] as String).toLong()
    val generation = (finish["generation"] as String).toLong()
    // Counts live entities per kind, leaving out memoryRevision and memoryReceipt.
    val kinds = store.query(
      "SELECT kind,count(*) FROM entity WHERE deleted=0 AND kind NOT IN ('memoryRevision','memoryReceipt') " +
        "GROUP BY kind ORDER BY kind"
    ).use {
      buildMap {
        while (it.moveToNext()) put(it.getString(0), it.getLong(1))
      }
    }
    // Unlike the unverified count, this counts every current-revision file object.
    val files = store.scalar("SELECT count(*) FROM file_object f JOIN entity e ON e.id=f.id AND e.rev=f.rev")
    // When the heads are equal, the counts must match the result's "after" snapshot; a non-null
    // return from ReplaceVerify.counts is the failure reason.
    if (lifecycle.h == head) {
      ReplaceVerify.counts(
        jObj(finish["after"]),
        kinds,
        files,
      )?.let { return ReplaceHydration("failed", it) }
    } else if (lifecycle.h < head) {
      return ReplaceHydration("failed", "replica_behind")
    } else {
      // Replica is ahead of the recorded head: accept only if the server's generation still matches.
      val base = ReplaceWire.base(
        link.call("GET", "/diary/replacement-base", null, "staging").toString().toByteArray()
      )
      if ((base["generation"] as String).toLong() != generation) {
        return ReplaceHydration("failed", "replica_generation")
      }
    }
    val record = link.replacement()
    if (record == null) return ReplaceHydration("failed", "replace_barrier_missing")
    // The barrier record must match this job and be committed, and the link must already be
    // writing as the new writer.
    if (
      record.id != j.id || record.c != j.c || record.writer != j.writer ||
      record.newWriter != j.newWriter || record.phase != "committed" ||
      link.writer != j.newWriter
    ) return ReplaceHydration("failed", "replace_record_mismatch")
    val checkpoint = link.call("GET", "/diary/checkpoint/${j.newWriter}", null, "staging")
    // The new writer's checkpoint must be fresh, with consumed and acked at "0". A missing retired
    // field counts as retired.
    if (
      checkpoint.optString("writer") != j.newWriter || checkpoint.optString("consumed") != "0" ||
      checkpoint.optString("acked") != "0" || checkpoint.optBoolean("retired", true)
    ) return ReplaceHydration("failed", "writer_checkpoint")
    ReplaceSeeds.problem(
      store, j.c,
      oldStore.query("SELECT device FROM collector_config WHERE singleton=1").use {
        if (it.moveToFirst()) it.getBlob(0) else null
      },
    )?.let { return ReplaceHydration("failed", it) }
    // The verified facts report all numbers as decimal strings.
    val verified = linkedMapOf<String, Any?>(
      "h" to "${lifecycle.h}", "head" to "$head", "generation" to "$generation",
      "files" to "$files",
      "byKind" to kinds.mapValues { "${it.value}" },
      "seedC" to j.c.obj(),
    )
    return ReplaceHydration("verified", facts = verified)
  }

  companion object {
    /**
     * Batch arguments passed to the lifecycle and file sync on each step.
     */
    const val PAGES = 8
    const val FILES = 4

    // Walks the cause chain looking for any out-of-space signal.
    fun noSpace(error: Throwable?) = generateSequence(error) { it.cause }.any {
      // For example, an IOException whose cause is an ErrnoException with errno ENOSPC matches.
      it is SQLiteFullException ||
        it is ErrnoException && it.errno == OsConstants.ENOSPC ||
        it is IOException && it.message?.contains("ENOSPC") == true
    }
  }
}
