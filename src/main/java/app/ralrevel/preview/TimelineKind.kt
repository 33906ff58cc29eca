/*
 * Lists the categories a timeline entry can belong to.
 */
package app.ralrevel.preview

enum class TimelineKind { PHONE, COMPUTER, SLEEP, MEAL, EXERCISE, NOTE, MEASUREMENT, PLAN, MINDFULNESS }
