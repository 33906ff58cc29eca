/*
 * True only when no health permission is granted; any failure yields false.
 */
package app.ralrevel.preview

private suspend fun accessMissing(graph: PreviewGraph): Boolean =
    runCatching {
        val granted = graph.collectors.health.granted()
        granted.intersect(graph.collectors.health.permissions).isEmpty()
    }.getOrDefault(false)
