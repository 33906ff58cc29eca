/*
 * Holds a message string alongside a boolean compare flag.
 */
package app.ralrevel.preview

data class MemorySaveFailure(val compare: Boolean, val message: String)
