/*
 * Holds optional amount values for an entry; each defaults to null.
 */
package app.ralrevel.preview

data class EntryAmount(
    val activeNanos: Long? = null,
    val meters: Double? = null,
    val kcal: Double? = null,
    val number: Double? = null,
    val unit: String? = null,
)
