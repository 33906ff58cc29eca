/*
 * Forwards the form fields unchanged to mealEstimates.start; submitMealEstimate stores the
 * returned id.
 */
package app.ralrevel.preview

suspend fun startMealEstimate(
    g: PreviewGraph, visit: String, role: String, title: String, text: String,
    photos: List<AuthorPhotoValue>,
) = g.mealEstimates.start(visit, role, title, text, photos)
