/*
 * Holds one personal profile record: its id, revision, optional source fields and onboarding
 * value.
 */
package app.ralrevel.preview

data class PersonalProfile(
    val id: ByteArray,
    val rev: Long,
    val source_key: ByteArray?,
    val source_revision: Long?,
    val sex: ByteArray?,
    val birth_date: String?,
    val height_bits: Long?,
    val weight_bits: Long?,
    val onboarding: Int
)
