/*
 * Holds one overlay entry: a start as seconds plus nanos in a zone, optional title and text bytes,
 * and end fields that default to 0 and null.
 */
package app.ralrevel.preview

data class Overlay(
    val id: ByteArray,
    val generation: Long,
    val day: String,
    val at_s: Long,
    val at_n: Int,
    val zone: String,
    val title: ByteArray?,
    val text: ByteArray?,
    val base_rev: Long,
    val status: String,
    val end_set: Int = 0,
    val end_s: Long? = null,
    val end_n: Int? = null,
)
