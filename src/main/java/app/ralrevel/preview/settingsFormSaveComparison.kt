package app.ralrevel.preview

/** Re-reads the settings comparison. */
internal suspend fun settingsFormSaveComparison(graph: PreviewGraph): SettingsEditor =
    graph.settings.comparison()
