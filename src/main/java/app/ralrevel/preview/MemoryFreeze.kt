/*
 * Holds JSON body and links, a links id, action and follow-up delete flag.
 */
package app.ralrevel.preview

import org.json.JSONObject

data class MemoryFreeze(
    val body: JSONObject,
    val links: JSONObject,
    val linksId: String,
    val action: String,
    val followUpDelete: Boolean = false
)
