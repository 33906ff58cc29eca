/*
 * Immutable value with generated equality; app defaults to an empty string.
 */
package app.ralrevel.preview

data class SessionApp(
    val label: String, val ms: Long, val nanos: Int, val visible: Boolean,
    val app: String = "")
