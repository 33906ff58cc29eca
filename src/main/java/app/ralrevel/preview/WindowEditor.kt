/*
 * Holds one record's id, revision, generation, JSON body and status string.
 */
package app.ralrevel.preview

import org.json.JSONObject

data class WindowEditor(
    val id: String,
    val rev: Long,
    val generation: Long,
    val body: JSONObject,
    val status: String,
)
