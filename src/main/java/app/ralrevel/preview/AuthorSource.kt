/*
 * Immutable snapshot of one authored entry's fields, including its deleted and hidden flags.
 */
package app.ralrevel.preview

data class AuthorSource(
    val kind: String,
    val title: String?,
    val text: String?,
    val time: AuthorTime,
    val exerciseType: Int?,
    val exercise: AuthorExercise?,
    val meal: AuthorMealValue?,
    val deleted: Boolean,
    val hidden: Boolean,
)
