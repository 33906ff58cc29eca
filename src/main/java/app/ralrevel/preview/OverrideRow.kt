/*
 * Carries one record of values as byte arrays, longs and ints, several of them nullable, with no
 * logic of its own.
 */
package app.ralrevel.preview

data class OverrideRow(val id: ByteArray, val rev: Long, val target: ByteArray,
    val title: ByteArray?, val time_set: Int, val start_s: Long?, val start_n: Int?, val end_s: Long?,
    val end_n: Int?, val historical_only: Int, val legacy_key: ByteArray?, val changed_s: Long?,
    val changed_n: Int?, val visibility_hidden: Int?)
