package app.ralrevel.preview

import org.json.JSONObject

/// One clarification revision, with its body and status.
data class Clarification(
    val id: String,
    val rev: Long,
    val generation: Long,
    val body: JSONObject,
    val status: String,
    val canonical: JSONObject?,
    /// The revision a choice waits for; 0 when none is awaited.
    val awaitedRev: Long = 0,
) {
    /**
     * These getters throw JSONException when the body lacks the key.
     */
    val slide get() = body.getString("slide")
    val anchor get() = body.getString("anchor")
    /// Whether the body carries a reference to a predecessor.
    val carried get() = !body.isNull("carried")
    val judgment get() = body.getString("judgment")
    val text get() = body.getString("text")
    val source get() = body.getString("source")
    val context get() = body.getJSONObject("context")
    /// Whether the status is one that awaits a choice.
    val needsChoice get() = status in ClarificationStore.CHOICE
    /// Whether this revision has reached the awaited one.
    val choiceReady get() = rev >= awaitedRev
}
