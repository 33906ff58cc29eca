package app.ralrevel.preview

import java.util.LinkedHashMap

/** A Restore authority for one server installation in one server-reported mode: the account
 * owner, the installation, the saved API origin and the mode, with the dataset scope and the
 * replica. */
data class RestoreBinding(
    val owner: String,
    val installation: String,
    val origin: String,
    val mode: String,
    val scope: String,
    val replica: String,
) {
    /**
     * Writes all six keys that of reads back.
     */
    fun json(): LinkedHashMap<String, Any> {
        val json = LinkedHashMap<String, Any>()
        json["owner"] = owner;
        json["installation"] = installation;
        json["origin"] = origin;
        json["mode"] = mode
        json["scope"] = scope;
        json["replica"] = replica
        return json
    }

    companion object {
        /** Reads a saved binding; null when there is none. Every part must be present. */
        fun of(json: LinkedHashMap<String, Any?>?): RestoreBinding? {
            // A missing key or a non-String value throws instead of returning null.
            val json = json ?: return null
            return RestoreBinding(
                json["owner"] as String,
                json["installation"] as String,
                savedApiOrigin(json["origin"] as String),
                json["mode"] as String,
                json["scope"] as String,
                json["replica"] as String
            )
        }

        /** Why the saved [bound] authority no longer matches [current]; null means it is still
         * the same authority. A null [current] or a different owner or installation is an
         * "identity" change, and a revoked mode always counts. The origin is always compared;
         * mode, replica and scope only when [strict]. */
        fun mismatch(bound: RestoreBinding, current: RestoreBinding?, strict: Boolean): String? {
            val now = current ?: return "identity"
            return when {
                // Revocation is checked first, so it wins even over an owner or installation
                // change.
                now.mode == "revoked" -> "revoked"
                now.owner != bound.owner -> "identity"
                now.installation != bound.installation -> "identity"
                now.origin != bound.origin -> "origin"
                // Outside strict mode, only owner, installation and origin matter.
                !strict -> null
                now.mode != bound.mode -> "mode"
                now.replica != bound.replica -> "replica"
                // A scope difference is reported as "dataset".
                now.scope != bound.scope -> "dataset"
                else -> null
            }
        }
    }
}
