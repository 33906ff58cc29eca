package app.ralrevel.preview

// Row of the exercise_event table.
data class CoreExercise(
  val id:ByteArray,
  val rev:Long,
  val fields:Long,
  val exercise_type:Long?,
  val laps:Long?,
  val manual_workout:Long?)
