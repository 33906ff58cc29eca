/*
 * Holds one feedback record with its raw body text, from which reason and comment are read as
 * JSON.
 */
package app.ralrevel.preview

import org.json.JSONObject

data class FeedbackLocal(
    val id: String,
    val owner: String,
    val scope: String,
    val installation: String,
    val message: String,
    val rev: Long,
    val body: String,
    val status: String,
    val error: String?,
    val receivedAt: String?,
    val process: String,
    val createdMs: Long,
) {
    // Parsed from body on every access
    private val json get() = JSONObject(body)
    /**
     * Throws JSONException when body is not a JSON object or lacks reason.
     */
    val reason: String get() = json.getString("reason")
    val comment: String get() = json.getString("comment")
}
