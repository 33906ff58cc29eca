/*
 * Builds a phone session from a decoded response map, throwing BackupFault("protocol_error") on
 * any deviation. The root and its installation map must pass ReturnFormat.exactly for their
 * expected keys, tokens must be hex64, expiries must parse as instants and every id must be a
 * uuid. The root map itself is kept as raw.
 */
package app.ralrevel.preview

// A validated phone session; the raw map is kept as received and toString hides all values.
class ReturnSession(
    val raw: LinkedHashMap<String, Any?>,
    val installationId: String,
    val deviceId: String,
    val kind: String,
    val userId: String,
    val phoneDeviceId: String,
    val writer: String,
) {
    override fun toString(): String = "ReturnSession(***)"

    companion object {
        @Suppress("UNCHECKED_CAST")
        fun of(obj: Any?): ReturnSession {
            val root = obj as? Map<String, Any> ?: throw BackupFault("protocol_error")
            if (!ReturnFormat.exactly(root, "installation", "accessToken", "accessExpiresAt", "refreshToken", "refreshExpiresAt")) {
                throw BackupFault("protocol_error")
            }
            val i = root["installation"] as? Map<String, Any> ?: throw BackupFault("protocol_error")
            // Reads a key as a String; a missing or non-string value fails the whole parse.
            fun s(m: Map<*, *>, k: String) = m[k] as? String ?: throw BackupFault("protocol_error")
            if (!ReturnFormat.exactly(i, "installationId", "deviceId", "kind", "userId", "phoneDeviceId", "writer") ||
                !ReturnFormat.hex64(s(root, "accessToken")) ||
                !ReturnFormat.hex64(s(root, "refreshToken")) ||
                ReturnFormat.instant(s(root, "accessExpiresAt")) == null ||
                ReturnFormat.instant(s(root, "refreshExpiresAt")) == null
            ) throw BackupFault("protocol_error")
            val ids = listOf(s(i, "installationId"), s(i, "deviceId"), s(i, "userId"), s(i, "phoneDeviceId"), s(i, "writer"))
            // Kind is only accepted as "android", so the constructor passes the literal.
            if (!ids.all { ReturnFormat.uuid(it) } || s(i, "kind") != "android") {
                throw BackupFault("protocol_error")
            }
            // The raw cast needs the decoded root to be a LinkedHashMap.
            return ReturnSession(
                raw = root as LinkedHashMap<String, Any?>,
                installationId = ids[0],
                deviceId = ids[1],
                kind = "android",
                userId = ids[2],
                phoneDeviceId = ids[3],
                writer = ids[4],
            )
        }
    }
}
