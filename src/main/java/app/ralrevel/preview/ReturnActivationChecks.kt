/*
 * Both checks return null when the replica may be used, or a short problem code otherwise. quick
 * runs before activation against the barrier descriptor, and recover checks a pending activation
 * record again against the last return receipt.
 */
package app.ralrevel.preview

import java.time.Instant

/** Preflight and recovery checks for return activation. */
object ReturnActivationChecks {
    /**
     * An empty return needs lifecycle state none. A non-empty return needs a ready, released
     * lifecycle, every current file verified, a head at or past the target, and a matching owner
     * and writer.
     */
    fun quick(graph: PreviewGraph, b: ReturnBarrier, empty: Boolean): String? {
        try {
            val descriptor = b.descriptor ?: throw BackupFault("return_phase")
            val target = descriptor.target!!
            val store = graph.store
            val lifecycle = ReplaceLifecycleView.of(store)
            if (empty && lifecycle.state != "none") return "replica_not_empty"
            if (!empty && (lifecycle.state != "ready" || lifecycle.released != 1)) {
                return "replica_not_ready"
            }
            // Counts file objects at their entity's current revision with no verified progress
            // row; any nonzero count blocks activation.
            if (
                !empty &&
                store.scalar(
                    "SELECT count(*) FROM file_object f " +
                        "CROSS JOIN entity e ON e.id=f.id AND e.rev=f.rev " +
                        "LEFT JOIN file_progress p ON p.id=f.id WHERE coalesce(p.verified,0)=0",
                ) != 0L
            ) {
                return "replica_files_missing"
            }
            if (!empty && lifecycle.h < target.head) return "replica_behind"
            if (graph.link.owner != target.userId || graph.link.writer != target.writer) {
                return "return_record_mismatch"
            }
            return ReturnSeeds.problem(store, descriptor.returnedMoment!!, true)
        } catch (_: Exception) {
            return "replica_unreadable"
        }
    }

    fun recover(graph: PreviewGraph, pending: ActivationRecord): String? {
        return try {
            val record = graph.link.lastReturn() ?: throw BackupFault("receipt_missing")
            val store = graph.store
            val lifecycle = ReplaceLifecycleView.of(store)
            // The writer is the text before the first ':', kept only when it is a UUID. When null, the
            // writer check is skipped.
            val recordWriter = datasetScope(store).substringBefore(':')
                .takeIf { BackupFormat.isUuid(it) }
            if (record.op != pending.id || record.db != pending.db) return "replica_mismatch"
            // Unlike quick, recover accepts state none as well as a ready, released lifecycle, and
            // it checks files only when the state is ready.
            if (lifecycle.state != "none" && (lifecycle.state != "ready" || lifecycle.released != 1)) {
                return "replica_not_ready"
            }
            if (
                lifecycle.state == "ready" &&
                store.scalar(
                    "SELECT count(*) FROM file_object f " +
                        "CROSS JOIN entity e ON e.id=f.id AND e.rev=f.rev " +
                        "LEFT JOIN file_progress p ON p.id=f.id WHERE coalesce(p.verified,0)=0",
                ) != 0L
            ) {
                return "replica_files_missing"
            }
            if (recordWriter != null && recordWriter != graph.link.writer) return "replace_record_mismatch"
            // returnedAt must be an ISO-8601 instant; a parse failure yields replica_unreadable.
            val returned = Instant.parse(record.returnedAt)
            ReturnSeeds.problem(store, ReturnFormat.moment(returned), false)
        } catch (e: BackupFault) {
            e.code
        } catch (_: Exception) {
            "replica_unreadable"
        }
    }
}
