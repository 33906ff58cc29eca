package app.ralrevel.preview

// Optional facts describing an event's origin, source and payload.
data class CoreFacts(
  val origin:String = "",
  val pkg:String? = null,
  val exerciseType:Int? = null,
  val meal:AuthorMealValue? = null,
  val laps:List<LapFact> = emptyList(),
  val calendar:String? = null,
  val location:String? = null,
  val assistantPlan:Boolean = false,
  val sourceTitle:String? = null,
  val sourceRecords:Int = 1,
  val sourceDevice:String? = null)
