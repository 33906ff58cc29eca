package app.ralrevel.preview

/** Loads the settings snapshot. */
private suspend fun settingsSheetSnapshot(graph: PreviewGraph): Pair<SettingsEditor, List<String>> =
    graph.loadSettingsSnapshot()
