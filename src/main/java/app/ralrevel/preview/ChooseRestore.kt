package app.ralrevel.preview

/**
 * Choose `restore` on the blocking link.
 */
internal fun chooseRestore(graph: PreviewGraph) {
    // Nothing here switches dispatcher, so this blocks whichever thread calls it.
    graph.link.choose("restore")
}
