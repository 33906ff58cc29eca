/*
 * Four period choices for filtering past goals: all, week, month and year.
 */
package app.ralrevel.preview

enum class PastGoalFilter { ALL, WEEK, MONTH, YEAR }
