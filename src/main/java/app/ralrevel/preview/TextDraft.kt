/*
 * Holds a JSON object of values plus callbacks for typing and writing.
 */
package app.ralrevel.preview

import org.json.JSONObject

internal data class TextDraft(
    val values: JSONObject,
    val onTyped: () -> Unit = {},
    val write: (String, String) -> Unit
)
