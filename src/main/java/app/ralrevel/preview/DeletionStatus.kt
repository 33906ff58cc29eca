/*
 * Validates an untyped map, such as decoded JSON, into an immutable deletion status record. A
 * wrong kind, an unknown state, a non-string field or a badly formatted id or timestamp all raise
 * BackupFault with the same code.
 */
package app.ralrevel.preview

data class DeletionStatus(
    val state: String,
    val admissionId: String?,
    val acceptedAt: String?,
    val completedAt: String?,
) {
    companion object {
        // Parses an "accountDeletionStatus" map; any malformed field raises BackupFault.
        fun of(value: Any?): DeletionStatus {
            val map = value as? Map<*, *>
                ?: throw BackupFault("deletion_status_invalid")
            val state = map.string("state")
            // The kind tag must match exactly and state must be one of STATES, so a missing state
            // fails here, while the other three fields may be absent.
            if (map["kind"] != "accountDeletionStatus" ||
                state == null || state !in STATES
            ) throw BackupFault("deletion_status_invalid")
            val admission = map.string("admissionId")
            val accepted = map.string("acceptedAt")
            val completed = map.string("completedAt")
            // Format checks run only on fields that are present, so null values pass through
            // unchanged into the record.
            if ((admission != null && !DeletionRules.uuid(admission)) ||
                (accepted != null && !DeletionRules.time(accepted)) ||
                (completed != null && !DeletionRules.time(completed))) {
                throw BackupFault("deletion_status_invalid")
            }
            return DeletionStatus(state, admission, accepted, completed)
        }

        val STATES = setOf(
            "admitted", "expired", "cancelled", "received", "accepted",
            "completed", "not_found",
        )

        private fun Map<*, *>.string(key: String): String? {
            // An absent or null key yields null, but a present non-string value such as the number
            // 5 is an error rather than being ignored.
            val value = this[key] ?: return null
            return value as? String
                ?: throw BackupFault("deletion_status_invalid")
        }
    }
}
