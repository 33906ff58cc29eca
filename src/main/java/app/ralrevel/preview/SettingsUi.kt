package app.ralrevel.preview

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import org.json.JSONObject

// Falls back to an empty draft that ignores changes when none is provided.
internal val LocalSettingsTextDraft: ProvidableCompositionLocal<TextDraft> = staticCompositionLocalOf {
    // Reads outside any provider get this inert draft rather than an error.
    TextDraft(JSONObject(), write = { _, _ -> })
}
