package app.ralrevel.preview

/** Null when the link mode can't be read. */
private fun linkedNewOrRestore(graph: PreviewGraph): Boolean? =
    runCatching {
        // Case-sensitive exact match; any other mode gives false, not null.
        graph.link.mode in setOf("new", "restore")
    }.getOrNull()
