/*
 * Builds a RestoreView snapshot from the runtime and graph, so a failed journal or local read
 * still yields a view.
 */
package app.ralrevel.preview

internal fun loadRestoreView(runtime: RestoreRuntime, graph: PreviewGraph): RestoreView {
    // If reading the job throws, the view gets a null job with journalError set instead of the
    // exception.
    val job = runCatching { runtime.engine.job() }
    val local = runCatching { runtime.local() }
        .getOrElse { "not_connected" }
    return RestoreView(
        job.getOrNull(),
        job.isFailure,
        local,
        runtime.busy,
        runtime.kind,
        runtime.engine.activity,
        runtime.engine.last(),
        runtime.pendingLocal(),
        graph.lifecycleProgress(),
        runtime.access(),
    )
}
