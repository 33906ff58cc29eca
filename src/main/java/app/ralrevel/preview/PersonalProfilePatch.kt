/*
 * Pairs a generation number with a bit mask for a profile patch.
 */
package app.ralrevel.preview

data class PersonalProfilePatch(
    val generation: Long,
    val mask: Long
)
