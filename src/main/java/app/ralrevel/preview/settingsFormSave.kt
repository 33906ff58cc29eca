package app.ralrevel.preview

import org.json.JSONObject

/**
 * Validates the saved text draft and patches the settings, re-reading the comparison and
 * retrying when [SaveRebase] reports that the base moved.
 */
internal suspend fun settingsFormSave(
    savedTexts: String,
    savedBase: String,
    savedValues: String,
    expected: SettingsEditor,
    fresh: SettingsEditor?,
    graph: PreviewGraph,
    saveSettings: (SettingsEditor, JSONObject, Boolean) -> SettingsEditor,
): SettingsEditor {
    val fields = JSONObject(savedTexts)
    validateSettingsTextDraft(fields)
    // Only keys changed from base to values are patched, so each re-read body keeps edits outside
    // them.
    val changed = SettingsStore.difference(JSONObject(savedBase), JSONObject(savedValues))
    // With a fresh copy, patch the expected settings once, forced.
    if (fresh != null) {
        return saveSettings(
            expected,
            SettingsStore.patch(expected.body, JSONObject(savedValues), changed),
            true,
        )
    }
    // Up to two attempts, re-reading the comparison whenever the base moved, then one final
    // forced attempt.
    val attempts = 3
    var current = expected
    repeat(attempts - 1) { retry ->
        try {
            // Attempts after the first are forced.
            return saveSettings(
                current,
                SettingsStore.patch(current.body, JSONObject(savedValues), changed),
                retry > 0 || fresh != null,
            )
        } catch (error: Exception) {
            // Any other failure propagates at once; only a moved base re-reads and retries.
            if (!SaveRebase.moved(error)) throw error
            current = graph.settings.comparison()
        }
    }
    // Reached after two moved-base failures; this third attempt is forced and its errors
    // propagate.
    return saveSettings(
        current,
        SettingsStore.patch(current.body, JSONObject(savedValues), changed),
        true,
    )
}
