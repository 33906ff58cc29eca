/*
 * Immutable settings snapshot holding a body with its revision, generation and status, which
 * defaults to synced.
 */
package app.ralrevel.preview

import org.json.JSONObject

data class SettingsEditor(
    val rev: Long,
    val generation: Long,
    val body: JSONObject,
    val status: String = "synced",
    val canonicalBody: JSONObject? = null,
)
