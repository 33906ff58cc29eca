/*
 * Holds a photo file and optional name; wire() passes them to json under "file" and "name" keys.
 */
package app.ralrevel.preview

import org.json.JSONObject

data class AuthorPhotoValue(
    val file: String,
    val name: String?,
) {
    fun wire(): JSONObject = json("file" to file, "name" to name)
}
