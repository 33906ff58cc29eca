/*
 * Persists the next review form through the visits store.
 */
package app.ralrevel.preview

internal fun writeReviewForm(visits: ReviewVisits, next: ReviewForm) {
    visits.write(next)
}
