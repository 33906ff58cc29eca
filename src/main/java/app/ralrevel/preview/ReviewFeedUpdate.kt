/*
 * Carries a feed update: whether work is running, a numeric cursor, and an optional ready day.
 */
package app.ralrevel.preview

data class ReviewFeedUpdate(val working: Boolean, val cursor: Long, val readyDay: String?)
