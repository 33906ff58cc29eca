/*
 * Stores one revision as a flat record: target id, title and text bytes with source codes, start
 * and end times in seconds and nanoseconds, and exercise, meal, item and photo groups, each led by
 * a *_set Int.
 */
package app.ralrevel.preview

/**
 * The id, target, title and text fields are arrays, so generated equals and hashCode compare them
 * by identity.
 */
data class AuthorRevision(
    val id: ByteArray,
    val rev: Long,
    val target: ByteArray,
    val title_source: Int,
    val title: ByteArray?,
    val text_source: Int,
    val text: ByteArray?,
    val time_set: Int,
    val start_s: Long?,
    val start_n: Int?,
    val end_s: Long?,
    val end_n: Int?,
    val zone: String?,
    val start_offset: Int?,
    val end_offset: Int?,
    val exercise_set: Int,
    val meters: Long?,
    val energy: Long?,
    val meal_set: Int,
    val calories: Long?,
    val protein: Long?,
    val fat: Long?,
    val carbs: Long?,
    val portion_grams: Long?,
    val items_set: Int,
    val photos_set: Int,
    val visibility: Int?,
    val changed_s: Long,
    val changed_n: Int,
    val totals_manual: Int?,
)
