/*
 * Value type of six strings, compared and hashed by all fields.
 */
package app.ralrevel.preview

data class IdentityKey(
    val owner: String,
    val installation: String,
    val device: String,
    val mode: String,
    val db: String,
    val files: String,
)
