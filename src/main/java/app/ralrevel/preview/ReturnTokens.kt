/*
 * Validates an access/refresh token pair on construction, writes it out as an ordered map through
 * `obj`, and reads it back through `of`, which reports any malformed input as `BackupFault`.
 */
package app.ralrevel.preview

/**
 * An access/refresh token pair with their expiry instants. Its `toString` is
 * redacted so the tokens never end up in logs.
 */
data class ReturnTokens(val accessToken: String, val accessExpiresAt: String, val refreshToken: String, val refreshExpiresAt: String) {
    init {
        // Both tokens must pass `hex64` and both expiries must parse as instants; otherwise
        // construction throws IllegalArgumentException.
        require(
            ReturnFormat.hex64(accessToken) && ReturnFormat.instant(accessExpiresAt) != null &&
                ReturnFormat.hex64(refreshToken) && ReturnFormat.instant(refreshExpiresAt) != null
        ) { "return_tokens" }
    }
    /**
     * Keys keep insertion order and use the same names that `of` requires.
     */
    fun obj(): LinkedHashMap<String, Any> = linkedMapOf(
        "accessToken" to accessToken,
        "accessExpiresAt" to accessExpiresAt,
        "refreshToken" to refreshToken,
        "refreshExpiresAt" to refreshExpiresAt
    )

    override fun toString(): String = "ReturnTokens(***)"

    companion object {
        @Throws(BackupFault::class)
        fun of(value: Any?): ReturnTokens {
            val obj = value as? Map<*, *> ?: throw BackupFault("return_unreadable")
            if (!ReturnFormat.exactly(obj, "accessToken", "accessExpiresAt", "refreshToken", "refreshExpiresAt")) {
                throw BackupFault("return_unreadable")
            }
            return try {
                ReturnTokens(
                    obj["accessToken"] as String, obj["accessExpiresAt"] as String,
                    obj["refreshToken"] as String, obj["refreshExpiresAt"] as String
                )
            } catch (e: Exception) {
                // Catches a null or non-String value and the `init` validation failure, and
                // reports both as unreadable.
                throw BackupFault("return_unreadable")
            }
        }
    }
}
