/*
 * Pairs a file with a byte count held as a Long.
 */
package app.ralrevel.preview

import java.io.File

data class LongText(val file: File, val bytes: Long)
