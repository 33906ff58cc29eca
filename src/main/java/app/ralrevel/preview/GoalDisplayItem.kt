/*
 * Pairs a goal record with a custom-dates flag and forwards the record's fields as read-only
 * properties.
 */
package app.ralrevel.preview

data class GoalDisplayItem(
    val record: GoalRecord,
    val isCustomDates: Boolean
) {
    /**
     * Each getter reads from the record on every access and keeps no copy of its own.
     */
    val id get() = record.id
    val text get() = record.text
    val period get() = record.period
    val start get() = record.start
    val end get() = record.end
    val completed get() = record.completed
    val deleted get() = record.deleted
    val status get() = record.status
    val editor get() = record.editor
}
