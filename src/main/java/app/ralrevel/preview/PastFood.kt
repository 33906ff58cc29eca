/*
 * Records a food value logged at an instant, with a count and an optional photo.
 */
package app.ralrevel.preview

import java.time.Instant

data class PastFood(
    val food: AuthorFoodValue,
    val at: Instant,
    val count: Int,
    val photo: AuthorPhotoValue? = null,
)
