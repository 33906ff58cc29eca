/*
 * Gathers one snapshot for the replacement screen from the runtime's engine, flags and paths, and
 * from the graph's link, hold and backup engine.
 */
package app.ralrevel.preview

/** Reads the replacement screen's state; failed journal, barrier, receipt and backup-job reads become null. */
internal suspend fun replaceScreenView(
    runtime: ReplaceRuntime,
    graph: PreviewGraph,
): ReplaceView {
    // The job read is kept as a Result so its failure can set journalError, which tells a journal
    // fault apart from a plain missing job when job is null.
    val recorded = runCatching { runtime.engine.job() }
    return ReplaceView(
        job = recorded.getOrNull(),
        journalError = recorded.isFailure,
        barrier = runCatching { graph.link.replacement() }.getOrNull(),
        checked = runtime.engine.checked(),
        busy = runtime.busy,
        kind = runtime.kind,
        activity = runtime.engine.activity,
        last = runtime.engine.last(),
        receipt = runCatching { graph.link.lastReplacement() }.getOrNull(),
        hold = graph.hold.reason(),
        backupJob = runCatching { graph.backup.engine.job() }.getOrNull(),
        backupLast = graph.backup.engine.last(),
        backupBusy = graph.backup.running,
        activation = runtime.activation.problem,
        records = runtime.paths.records(),
    )
}
