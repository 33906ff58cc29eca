package app.ralrevel.preview

/** A target's id, its title if any, and whether it is deleted. */
data class MemoryTargetLabel(
  val id: String,
  val title: String?,
  val deleted: Boolean,
)
