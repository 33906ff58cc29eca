/*
 * Plain value holder pairing an id and sha with a byte count.
 */
package app.ralrevel.preview

data class SpaceFile(val id: String, val sha: String, val bytes: Long)
