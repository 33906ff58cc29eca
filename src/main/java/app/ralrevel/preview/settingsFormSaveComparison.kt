package app.ralrevel.preview

/** Re-reads the settings comparison. */
private suspend fun settingsFormSaveComparison(graph: PreviewGraph): SettingsEditor =
    graph.settings.comparison()
