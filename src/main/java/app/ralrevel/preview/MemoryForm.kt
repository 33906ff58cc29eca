/*
 * Pairs an expected MemoryEditor with JSON body and links objects.
 */
package app.ralrevel.preview

import org.json.JSONObject

data class MemoryForm(
    val expected: MemoryEditor,
    val body: JSONObject,
    val links: JSONObject
)
