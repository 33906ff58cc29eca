/*
 * Lists the four origins an exercise distance result can report.
 */
package app.ralrevel.preview

enum class ExerciseDistanceOrigin { NONE, AUTHOR_OVERRIDE, WORKOUT_RECORD, MEASUREMENT_SUM }
