package app.ralrevel.preview

/**
 * The target of a return: owning user, writer, head version and generation.
 */
data class ReturnTarget(
    val userId: String,
    val writer: String,
    val head: Long,
    val generation: Long,
)
