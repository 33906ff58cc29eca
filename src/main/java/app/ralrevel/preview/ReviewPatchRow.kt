/*
 * Carries the generation and mask pair stored in review_patch rows.
 */
package app.ralrevel.preview

data class ReviewPatchRow(val generation: Long, val mask: Long)
