/*
 * A plain class rather than a data class, so instances compare by identity, and code may be null.
 */
package app.ralrevel.preview

public class MemoryRefusal(val code: String?)
