/*
 * Holds one profile row with a revision, optional source and body fields, and a non-null
 * onboarding Int.
 */
package app.ralrevel.preview

data class DesiredProfile(
    val id: ByteArray,
    val rev: Long,
    val source_key: ByteArray?,
    val source_revision: Long?,
    val sex: ByteArray?,
    val birth_date: String?,
    val height_bits: Long?,
    val weight_bits: Long?,
    val onboarding: Int,
)
