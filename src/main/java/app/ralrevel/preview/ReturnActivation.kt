/*
 * Moves a matching return barrier to active. It reads the replica pointer, runs
 * ReturnActivationChecks.quick, reserves scratch space, and then calls activateReturn, recording
 * any failure code in problem.
 */
package app.ralrevel.preview

import java.io.File

/** Activates a verified return once its replica pointer and preflight checks pass. */
class ReturnActivation(
    private val graph: PreviewGraph,
    private val root: File,
) {
    /**
     * Cleared when there is no barrier or activation succeeds. It is left unchanged when the
     * barrier belongs to another phase or target.
     */
    @Volatile var problem: String? = null
        private set

    @Synchronized
    fun activateIfDue(): String? {
        val b = graph.link.returnBarrier() ?: run {
            problem = null
            return null
        }
        // A barrier for another phase, database or files name returns null without touching
        // problem.
        if (b.phase !in setOf("verified", "activating") ||
            b.newDb != graph.databaseName ||
            b.newFiles != graph.filesName
        ) {
            return null
        }
        // The replica pointer lives in no-backup storage; activation cannot proceed without it.
        val pointer = runCatching { ReplicaPointers.read(ReplicaPointers.file(graph.context.noBackupFilesDir)) }
            .getOrNull()
        if (pointer == null) {
            problem = "return_pointer"
            return problem
        }
        val empty = b.verified?.get("empty") == true
        ReturnActivationChecks.quick(graph, b, empty)?.let {
            problem = it
            return it
        }
        val space = graph.seams.space
        val scratch = File(root, b.op)
        val reserve = ReturnReserve(space, scratch, graph.context.filesDir)
        // A failed reservation is ignored, and activation still proceeds.
        runCatching { reserve.ensure(ReplicaWork("metadata:activation", 0L)) }
        try {
            graph.link.activateReturn(b.op, graph.databaseName, pointer, empty)
        } catch (e: ReturnRefused) {
            problem = e.code
            return problem
        }
        runCatching { reserve.drop() }
        problem = null
        // Hold and admission are refreshed only after a successful activation.
        graph.hold.refresh()
        graph.admissionChanged()
        return "active"
    }
}
