/*
 * Holds the persisted state of one deletion operation, including an optional secret that must hash
 * to the stored hash. The init block checks every field on each construction, copy() included, so
 * no invalid record can exist. obj() writes the record to an ordered map, and of() reads such a
 * map back. Any malformed input to of() comes out as BackupFault("deletion_unreadable").
 */
package app.ralrevel.preview

// Durable, secret-bearing deletion record.
data class DeletionRecord(
    val op: String,
    val secret: String?,
    val hash: String,
    val userId: String,
    val installationId: String,
    val origin: String,
    val db: String,
    val terms: String,
    val phase: String,
    val admissionId: String? = null,
    val notAfter: String? = null,
    val cancelIntent: Boolean = false,
    val confirmSent: Boolean = false,
    val created: String,
    val updated: String,
    val acceptedAt: String? = null,
    val completedAt: String? = null,
    val copy: String? = null,
    val note: String? = null,
    // Queue/retry state.
    val status: String? = null,
    val checkedAt: String? = null,
    val nextCheckAt: String? = null,
    val checks: Int = 0,
    val autoCheck: Boolean = true,
    val collect: Boolean? = null,
    val retryAdmission: String? = null,
) {
    init {
        // The secret is present exactly when phase is outside CLEARED. Admitted and confirming
        // need an admissionId, and cancelling needs both cancelIntent and confirmSent; for
        // example, phase "confirming" with confirmSent false fails. A null admissionId passes,
        // because the safe call yields null, not false. The lazy message is a fixed word, so field
        // values are never put into the IllegalArgumentException.
        require(phase in DeletionPhase.ALL && DeletionRules.uuid(op) && DeletionRules.uuid(userId) &&
            DeletionRules.uuid(installationId) &&
            admissionId?.let(DeletionRules::uuid) != false &&
            DeletionRules.hex64(hash) &&
            (secret == null || (DeletionRules.hex64(secret) && DeletionRules.hashOf(secret) == hash)) &&
            (secret == null) == (phase in DeletionPhase.CLEARED) &&
            !(confirmSent && admissionId == null) &&
            !(phase in setOf("admitted", "confirming") && admissionId == null) &&
            !(phase == "confirming" && !confirmSent) &&
            !(phase == "cancelling" && (!cancelIntent || !confirmSent)) &&
            checks >= 0 &&
            origin.isNotEmpty() &&
            db.isNotEmpty() &&
            terms.isNotEmpty() &&
            (retryAdmission == null || retryAdmission == admissionId && !cancelIntent) &&
            listOf(created, updated, notAfter, acceptedAt, completedAt,
                checkedAt, nextCheckAt).all { it == null || DeletionRules.time(it) }) {
            "deletion_record"
        }
    }
    /**
     * Worked out from phase on each read and not written by obj(), so it is never stored.
     */
    val holdClass: String? get() = DeletionRules.holdClass(phase)
    // The secret must never enter an exception, cause, or process log.
    override fun toString(): String =
        "DeletionRecord(phase=$phase,cancelIntent=$cancelIntent,confirmSent=$confirmSent,note=$note)"

    /**
     * Null optional fields are left out, so of() reads them back as null, while booleans are
     * always written. checks is stored as JNum text, so 3 becomes JNum("3") and of() turns it back
     * into 3.
     */
    fun obj(): LinkedHashMap<String, Any> = LinkedHashMap<String, Any>().apply {
        put("op", op); secret?.let { put("secret", it) }; put("hash", hash)
        put("userId", userId); put("installationId", installationId)
        put("origin", origin); put("db", db); put("terms", terms)
        put("phase", phase); admissionId?.let { put("admissionId", it) }
        notAfter?.let { put("notAfter", it) }; put("cancelIntent", cancelIntent)
        put("confirmSent", confirmSent); put("created", created)
        put("updated", updated); acceptedAt?.let { put("acceptedAt", it) }
        completedAt?.let { put("completedAt", it) }; copy?.let { put("copy", it) }
        note?.let { put("note", it) }; status?.let { put("status", it) }
        checkedAt?.let { put("checkedAt", it) }
        nextCheckAt?.let { put("nextCheckAt", it) }
        put("checks", JNum(checks.toString())); put("autoCheck", autoCheck)
        collect?.let { put("collect", it) }
        retryAdmission?.let { put("retryAdmission", it) }
    }
    companion object {
        fun of(o: Any?): DeletionRecord? {
            // A missing record is a normal result; only a present value of the wrong shape is an
            // error.
            if (o == null) return null
            val m = o as? Map<*, *> ?: throw BackupFault("deletion_unreadable")
            // IllegalArgumentException from the init checks, NullPointerException from the !! on a
            // missing required key, and any failure inside savedApiOrigin all end up as the same
            // BackupFault. An existing BackupFault is rethrown as it is.
            try {
                // A missing key and an explicit null both read as null, while a value of any other
                // type is rejected.
                fun string(k: String): String? = when (val v = m[k]) {
                    null -> null
                    is String -> v
                    else -> throw BackupFault("deletion_unreadable")
                }
                // Unlike collect, these flags are required, so a missing key fails the read.
                fun bool(k: String): Boolean = m[k] as? Boolean ?: throw BackupFault("deletion_unreadable")
                return DeletionRecord(
                    string("op")!!, string("secret"), string("hash")!!,
                    string("userId")!!, string("installationId")!!,
                    // Normalise the stored API origin.
                    savedApiOrigin(string("origin")!!), string("db")!!, string("terms")!!,
                    string("phase")!!, string("admissionId"), string("notAfter"),
                    bool("cancelIntent"), bool("confirmSent"), string("created")!!,
                    string("updated")!!, string("acceptedAt"), string("completedAt"),
                    string("copy"), string("note"), string("status"),
                    string("checkedAt"), string("nextCheckAt"),
                    (m["checks"] as? JNum)?.text?.toIntOrNull() ?: throw BackupFault("deletion_unreadable"),
                    bool("autoCheck"),
                    when (val v = m["collect"]) {
                        // collect keeps three states, so an absent key stays null instead of
                        // turning into false.
                        null -> null
                        is Boolean -> v
                        else -> throw BackupFault("deletion_unreadable")
                    },
                    string("retryAdmission"))
            } catch (e: BackupFault) { throw e } catch (e: Exception) { throw BackupFault("deletion_unreadable") }
        }
    }
}
