/*
 * Exposes the retryRetired call on a preview graph's collectors as one top-level suspending
 * function.
 */
package app.ralrevel.preview

suspend fun retryRetiredCollectors(g: PreviewGraph) = g.collectors.retryRetired()
