/*
 * Keeps a goal with byte-array id and text, an optional source key and revision, its period days
 * and a completed count.
 */
package app.ralrevel.preview

data class PersonalGoal(val id: ByteArray, val rev: Long, val source_key: ByteArray?, val source_revision: Long?, val text: ByteArray, val period: String, val start_day: String, val end_day: String, val completed: Int)
