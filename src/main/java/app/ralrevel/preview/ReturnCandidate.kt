/*
 * Converts one seeded account between an ordered map and typed form. of checks the map's keys
 * before parsing it, obj writes it back, and fromSession copies the fields of a live session.
 */
package app.ralrevel.preview

// One seeded account: its identity plus the tokens of its session.
// toString is fixed so a candidate never shows its contents.
data class ReturnCandidate(val identity: ReturnIdentity, val tokens: ReturnTokens?) {
    /**
     * Tokens are left out rather than written as null, so passing this map to of gives back tokens
     * as null.
     */
    fun obj(): LinkedHashMap<String, Any?> = linkedMapOf<String, Any?>().also {
        it["identity"] = identity.obj()
        tokens?.let { t -> it["tokens"] = t.obj() }
    }

    override fun toString(): String = "ReturnCandidate(***)"

    companion object {
        private val ALLOWED = setOf("identity", "tokens")

        fun of(o: Any?): ReturnCandidate? {
            if (o === null) return null
            val m = (o as? Map<*, *>) ?: throw BackupFault("return_unreadable")
            if ("identity" !in m || m.keys.any { it !in ALLOWED }) {
                throw BackupFault("return_unreadable")
            }
            // This is parsed outside the try, so anything ReturnTokens.of throws reaches the
            // caller unchanged.
            val tokens = if (m.containsKey("tokens")) ReturnTokens.of(m["tokens"]) else null
            return try {
                ReturnCandidate(ReturnIdentity.of(m["identity"]), tokens)
            } catch (e: BackupFault) {
                throw e
            } catch (_: Exception) {
                throw BackupFault("return_unreadable")
            }
        }

        /**
         * Each raw token entry is cast to String, so a missing or non-string value throws instead
         * of producing a candidate.
         */
        fun fromSession(s: ReturnSession) = ReturnCandidate(
            ReturnIdentity(s.userId, s.writer, s.installationId, s.deviceId),
            ReturnTokens(
                s.raw["accessToken"] as String,
                s.raw["accessExpiresAt"] as String,
                s.raw["refreshToken"] as String,
                s.raw["refreshExpiresAt"] as String,
            ),
        )
    }
}
