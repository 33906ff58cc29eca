package app.ralrevel.preview

/**
 * The given draft, or the stored one when none is given, together with the settings snapshot.
 */
private suspend fun settingsSheetDraftSnapshot(
    draft: String?,
    graph: PreviewGraph,
): Triple<String?, SettingsEditor, List<String>> {
    // Only a null draft reads the stored one; an empty string is used as given.
    val draftJson = draft ?: graph.settingsDrafts.read()
    val (settings, secrets) = graph.loadSettingsSnapshot()
    return Triple(draftJson, settings, secrets)
}
