/*
 * Keeps a JSON body with its revision and generation, defaulting to synced, not deleted, a zero
 * pending mask and no canonical body.
 */
package app.ralrevel.preview

import org.json.JSONObject

data class PersonalEditor(val id: String, val kind: String, val rev: Long, val generation: Long, val body: JSONObject, val status: String = "synced", val deleted: Boolean = false, val pendingMask: Long = 0, val canonicalBody: JSONObject? = null)
