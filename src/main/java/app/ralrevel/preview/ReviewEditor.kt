/*
 * Holds one editable review: its id, a revision and a generation counter, a JSON body, a status
 * that defaults to "synced", and an optional canonical body.
 */
package app.ralrevel.preview

import org.json.JSONObject

data class ReviewEditor(
    val id: String,
    val rev: Long,
    val generation: Long,
    val body: JSONObject,
    val status: String = "synced",
    val canonicalBody: JSONObject? = null,
)
