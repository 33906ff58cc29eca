/*
 * Holds four UUID identifiers, checked when the object is built. obj() writes them to a map in a
 * fixed key order, and of() reads that shape back. of() turns every shape, type or format error
 * into BackupFault "return_unreadable". toString hides the values.
 */
package app.ralrevel.preview

data class ReturnIdentity(
    val userId: String,
    val writer: String,
    val installationId: String,
    val deviceId: String,
) {
    init {
        // A failure here throws IllegalArgumentException with the message "return_identity".
        require(
            ReturnFormat.uuid(userId) && ReturnFormat.uuid(writer) &&
                ReturnFormat.uuid(installationId) && ReturnFormat.uuid(deviceId),
        ) { "return_identity" }
    }

    fun obj(): LinkedHashMap<String, Any> = linkedMapOf<String, Any>(
        "userId" to userId,
        "writer" to writer,
        "installationId" to installationId,
        "deviceId" to deviceId,
    )

    override fun toString(): String = "ReturnIdentity(***)"

    companion object {
        fun of(o: Any?): ReturnIdentity {
            val m = o as? Map<*, *> ?: throw BackupFault("return_unreadable")
            if (!ReturnFormat.exactly(m, "userId", "writer", "installationId", "deviceId"))
                throw BackupFault("return_unreadable")
            // Catches both a failed String cast and the init check's IllegalArgumentException, so
            // callers see only BackupFault.
            return try {
                ReturnIdentity(
                    m["userId"] as String,
                    m["writer"] as String,
                    m["installationId"] as String,
                    m["deviceId"] as String,
                )
            } catch (_: Exception) {
                throw BackupFault("return_unreadable")
            }
        }
    }
}
