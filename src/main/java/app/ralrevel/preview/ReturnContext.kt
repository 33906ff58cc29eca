package app.ralrevel.preview

/** Observed return mode with its owner, writer, installation and scope details. */
data class ReturnContext(
    val mode: String,
    val owner: String?,
    val writer: String?,
    val installationId: String?,
    val deviceId: String?,
    val origin: String,
    val db: String,
    val files: String,
    val scope: String,
) {
    /** Prints only the mode. */
    override fun toString(): String = "ReturnContext(mode=$mode)"
}
