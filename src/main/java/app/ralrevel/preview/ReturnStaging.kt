/*
 * Drives the pending replacement database of a return barrier toward a verified replica and
 * reports its progress. Only one NativeStore is cached at a time, keyed by database name. store,
 * close and opened share this object's lock. step reserves space, then either seeds an empty
 * replica directly or advances sync and file fetching one bounded call at a time, and turns space
 * shortages and replica stops into ReplaceHydration states. progress only reads a store that step
 * already opened.
 */
package app.ralrevel.preview

import android.content.Context
import android.database.Cursor
import android.provider.Settings
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

/** Hydrates the pending replacement database of a return barrier, one bounded step at a time. */
class ReturnStaging(
    private val context: Context,
    private val registry: () -> JSONObject,
    private val link: DeviceLink,
    private val root: File,
    private val port: SpacePort = AndroidSpace,
    /** By default a transport authorized by [ReturnStagingTokens] for the barrier's op and target user. */
    private val transport: (ReturnBarrier) -> PreviewTransport = { b ->
        PreviewTransport(ReturnStagingTokens(link, b.op, b.descriptor!!.target!!.userId, b.source.installationId))
    },
) {
    // The one cached store, paired with the database name it was opened for; read and replaced
    // only while holding this object's monitor.
    private var open: Pair<String, NativeStore>? = null

    // Returns the cached store when the names match. Otherwise it closes the old store before
    // opening and caching the new one, so at most one database stays open.
    @Synchronized
    fun store(db: String): NativeStore = open?.takeIf { it.first == db }?.second
        ?: run {
            open?.second?.close()
            NativeStore(PreviewDatabase.open(context, db)).also { open = db to it }
        }

    @Synchronized
    fun close() {
        open?.second?.close()
        open = null
    }

    // Exposes only the cached name, read under the same lock as store and close.
    internal val opened: String?
        @Synchronized get() = open?.first

    /** Space reservation for this op's staging directory under root. */
    fun reserve(b: ReturnBarrier) = ReturnReserve(port, File(root, b.op), context.filesDir)

    /** Reads progress only from an already opened store for the barrier's new database; otherwise null. */
    fun progress(b: ReturnBarrier): ReturnStagingFacts? {
        // The lookup runs under the lock and returns null when nothing or a different database is
        // open, so reading progress never opens a database.
        val s = synchronized(this) { open?.takeIf { it.first == b.newDb }?.second } ?: return null
        return s.readSnapshot {
            s.query(PROGRESS_ROW).use {
                // With no lifecycle row, state is "none" and every other fact is null.
                if (!it.moveToFirst()) return@readSnapshot ReturnStagingFacts(null, null, "none", null, null)
                // A state column that is not text reads as "malformed" instead of throwing.
                val state = if (it.getType(1) == Cursor.FIELD_TYPE_STRING) it.getString(1) else MALFORMED
                val binding = ProgressBinding.of(it)
                // Generation is kept when the binding is valid, or in "minted" state once a
                // snapshot exists. The snapshot is shown as lowercase hex, so 16 bytes give 32
                // characters. Pages are set only in PAGED states and files only in FILED states.
                ReturnStagingFacts(
                    generation = binding.generation.takeIf { binding.valid || (state == "minted" && binding.lifecycleSnapshot != null) },
                    snapshot = binding.lifecycleSnapshot?.joinToString("") { b -> "%02x".format(b) },
                    state = state,
                    pages = if (binding.valid && state in PAGED) ReturnCount.of(binding.next, binding.pages) else null,
                    files = if (binding.valid && state in FILED) boundedFiles(s) else null,
                )
            }
        }
    }

    // Typed view of one PROGRESS_ROW result, where any column with the wrong type reads as null.
    private class ProgressBinding(
        val generation: Int?,
        val lifecycleSnapshot: ByteArray?,
        val next: Long?,
        val pages: Long?,
        val valid: Boolean,
    ) {
        companion object {
            fun of(c: Cursor): ProgressBinding {
                fun integer(at: Int): Long? = when (c.getType(at)) {
                    Cursor.FIELD_TYPE_INTEGER -> c.getLong(at)
                    else -> null
                }
                fun id(at: Int): ByteArray? = when (c.getType(at)) {
                    // Accepts only a blob of exactly 16 bytes, which is the same size as
                    // SNAPSHOT_BYTES.
                    Cursor.FIELD_TYPE_BLOB -> c.getBlob(at).takeIf { it.size == 16 }
                    else -> null
                }
                // Generation must lie between 1 and Int.MAX_VALUE; zero, negatives and larger
                // values become null.
                val generation = integer(0)?.takeIf { it in 1L..Int.MAX_VALUE }?.toInt()
                val lifecycle = id(3)
                val importing = id(4)
                val pages = integer(2)
                val known = integer(6)
                val next = integer(5)
                // The page counts of sync and lifecycle must agree and next must lie within
                // 0..pages. For example, pages=10 and next=10 passes, but next=11 fails.
                val status = pages != null && pages >= 0L && known == pages && next != null && next in 0L..pages
                // Valid also requires the lifecycle snapshot and the sync snapshot to hold equal
                // bytes.
                return ProgressBinding(generation, lifecycle, next, pages, generation != null && lifecycle != null && importing != null && lifecycle.contentEquals(importing) && status)
            }
        }
    }

    // The subquery scans at most 4097 file objects. More than FILE_BUDGET rows gives null,
    // otherwise the result is verified over matched, counting only objects whose revision matches
    // their entity.
    private fun boundedFiles(s: NativeStore): ReturnCount? = s.query(FILES_BOUNDED).use {
        // A query made only of aggregates always returns exactly one row.
        check(it.moveToFirst())
        val rows = it.getLong(0)
        val bytes = it.getLong(1)
        val verified = it.getLong(2)
        if (rows > FILE_BUDGET) null else ReturnCount.of(verified, bytes)
    }

    /** One bounded hydration step of the replacement replica, ending in progress, space, failed or verified. */
    fun step(b: ReturnBarrier, progress: (String) -> Unit): ReplaceHydration {
        val d = b.descriptor ?: return ReplaceHydration(state = "failed", code = "return_phase")
        val target = d.target!!
        val moment = d.returnedMoment ?: return ReplaceHydration(state = "failed", code = "return_record_mismatch")
        val blobs = File(context.filesDir, b.newFiles)
        val guard = reserve(b)
        var plan: ReplicaWork? = null
        return try {
            // Space is held and a step-sized reservation ensured before the replica is opened.
            guard.hold()
            guard.ensure(ReplicaWork("metadata:step", 0))
            val replica = store(b.newDb)
            val transport = transport(b)
            val view = ReplaceLifecycleView.of(replica)
            // When the replica never started and both the local and remote heads are 0, no sync
            // runs: the replica is seeded and verified as empty.
            if (view.state == "none" && target.head == 0L &&
                transport.request("/diary/restore-target").getString("head") == "0") {
                guard.ensure(ReplicaWork("metadata:seed", 0))
                seed(replica, moment)
                return verify(b, replica, true)
            }
            val sync = ReplicaSync(replica, PageApply(replica, registry()), transport, blobs)
            val lifecycle = ReplicaLifecycle(replica, transport, sync)
            // Each planned sync work is remembered, so an out-of-space error can report its
            // shortfall, and is reserved before it runs.
            sync.plan = { plan = it; guard.ensure(it) }
            // Metadata already replicated but files still unverified: fetch files only.
            if (replica.scalar("SELECT count(*) FROM file_object f CROSS JOIN entity e ON e.id=f.id AND e.rev=f.rev LEFT JOIN file_progress p ON p.id=f.id WHERE coalesce(p.verified,0)=0") > 0L &&
                view.state in setOf("catchup", "ready")) {
                // Does one bounded file fetch and returns "progress", so the next step decides
                // again.
                runBlocking { sync.files(4) }
                return ReplaceHydration("progress")
            }
            // A lifecycle step that returns false means hydration is unfinished, and the caller
            // should call step again.
            if (!lifecycle.hydrated && !runBlocking { lifecycle.step(8, 0, progress) }) return ReplaceHydration("progress")
            guard.ensure(ReplicaWork("metadata:seed", 0))
            seed(replica, moment)
            verify(b, replica, false)
        } catch (s: ReturnSpaceShort) {
            ReplaceHydration(state = "space", shortfall = s.shortfall)
        } catch (e: Exception) {
            // Cancellation is rethrown so coroutine cancellation is not reported as a failure.
            if (e is CancellationException) throw e
            // Out of space: report the shortfall of the last planned work, at least one byte.
            if (ReplaceStaging.noSpace(e)) ReplaceHydration(state = "space", shortfall = guard.shortfall(plan).coerceAtLeast(1))
            else if (e is ReplicaStop) ReplaceHydration(state = "failed", code = e.message ?: "replica_stop")
            else throw e
        }
    }

    private fun seed(s: NativeStore, r: ReplaceMoment) {
        // Seeds are written only when no usage boundary exists, so repeated steps do not write
        // them twice. The boot count falls back to 0 when the setting is absent.
        if (UsageBoundary.of(s) == null) ReturnSeeds.write(s, r, Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, 0))
    }

    /** Checks the replica against the return target before reporting it verified. */
    private fun verify(b: ReturnBarrier, s: NativeStore, empty: Boolean): ReplaceHydration {
        val target = b.descriptor!!.target!!
        val view = ReplaceLifecycleView.of(s)
        if (empty) {
            if (view.state != "none") return ReplaceHydration(state = "failed", code = "replica_not_empty")
        } else {
            // A non-empty replica must be ready and released, with every current-revision file
            // verified and a head at least equal to the target head.
            if (view.state != "ready" || view.released != 1) return ReplaceHydration(state = "failed", code = "replica_not_ready")
            if (s.scalar("SELECT count(*) FROM file_object f CROSS JOIN entity e ON e.id=f.id AND e.rev=f.rev LEFT JOIN file_progress p ON p.id=f.id WHERE coalesce(p.verified,0)=0") != 0L) return ReplaceHydration(state = "failed", code = "replica_files_missing")
            if (view.h < target.head) return ReplaceHydration(state = "failed", code = "replica_behind")
        }
        // The device link must belong to the target's user and writer, whatever the replica holds.
        if (link.owner != target.userId || link.writer != target.writer) return ReplaceHydration(state = "failed", code = "return_record_mismatch")
        ReturnSeeds.problem(s, b.descriptor!!.returnedMoment!!, true)?.let { return ReplaceHydration(state = "failed", code = it) }
        // "h" is 0 for an empty replica. "files" counts file objects whose revision matches their
        // entity.
        return ReplaceHydration(state = "verified", facts = linkedMapOf(
            "empty" to empty, "h" to (if (empty) 0L else view.h).toString(), "head" to target.head.toString(),
            "generation" to target.generation.toString(), "files" to s.scalar("SELECT count(*) FROM file_object f JOIN entity e ON e.id=f.id AND e.rev=f.rev").toString(),
            "returnedAt" to b.descriptor!!.returnedAt,
        ))
    }

    companion object {
        /**
         * The LIMIT of 4097 in FILES_BOUNDED is this budget plus one, so going over it can be
         * detected without a full scan.
         */
        const val FILE_BUDGET = 4096
        private const val MALFORMED = "malformed"
        /**
         * Column order, from 0 to 6, is what ProgressBinding.of reads by index.
         */
        const val PROGRESS_ROW = "SELECT l.generation,l.state,l.pages,l.snapshot,y.snapshot,y.next_page,y.pages FROM replica_lifecycle l LEFT JOIN sync y ON y.singleton=1 WHERE l.singleton=1"
        const val SNAPSHOT_BYTES = 16
        /**
         * States in which page progress, and for FILED also file progress, is reported.
         */
        private val PAGED = setOf("loading", "catchup", "releasing", "ready")
        private val FILED = setOf("catchup", "releasing", "ready")
        val FILES_BOUNDED = "SELECT count(*),coalesce(sum(e.id IS NOT NULL),0),coalesce(sum(e.id IS NOT NULL AND coalesce(p.verified,0)<>0),0) FROM (SELECT id,rev FROM file_object LIMIT 4097) c LEFT JOIN entity e ON e.id=c.id AND e.rev=c.rev LEFT JOIN file_progress p ON p.id=c.id"
    }
}
