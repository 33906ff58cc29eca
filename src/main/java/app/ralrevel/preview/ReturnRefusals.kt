package app.ralrevel.preview

/**
 * The closed refusal table: exactly the (status,code) pairs accepted as
 * proven refusals. An allowed code with an impossible optional reason is
 * not proven.
 */
object ReturnRefusals {
    /** status → allowed codes. */
    val CLOSED: Map<Int, Set<String>> = mapOf(
        400 to setOf("invalid"),
        401 to setOf("unauthorized", "google_identity_invalid"),
        403 to setOf("forbidden", "device_revoked"),
        404 to setOf("google_identity_unknown"),
        409 to setOf(
            "google_challenge_expired", "return_context_changed",
            "return_operation_closed", "return_same_owner",
            "return_source_occupied", "return_target_changed",
            "account_busy",
        ),
        410 to setOf("account_deleted"),
        429 to setOf("auth_rate", "auth_capacity"),
        503 to setOf("identity_provider_unavailable", "google_sign_in_unavailable"),
    )

    /** The (403,device_revoked) reasons. */
    private val REVOKED = setOf("account_deleted", "account_returned")

    /** The reasons accepted with return_source_occupied. */
    private val OCCUPIED = setOf("diary", "computers", "identity", "deletion", "ai", "jobs")

    /**
     * A code is one lowercase letter followed by up to 79 lowercase letters, digits or
     * underscores, so 80 characters at most.
     */
    private val CODE = Regex("^[a-z][a-z0-9_]{0,79}$")

    /** One strict envelope's fields, once [envelope] has proven them. */
    data class Envelope(val code: String, val reason: String?)

    /** A strict reparse of the error envelope; null when anything is off. */
    fun envelope(bytes: ByteArray): Envelope? {
        val obj = try {
            parseJson(bytes) as? Map<*, *>
        } catch (_: Exception) {
            null
        } ?: return null
        val keys = obj.keys
        // The keys must be exactly kind, code and retryAfterSeconds, with reason as the only
        // optional fourth. Any other extra key rejects the body.
        if (!keys.containsAll(listOf("kind", "code", "retryAfterSeconds"))
            || (keys.size != 3 && !(keys.size == 4 && "reason" in keys))
        ) return null
        val code = obj["code"] as? String ?: return null
        if (obj["kind"] != "error" || !CODE.matches(code)) return null
        // retryAfterSeconds: null, or a plain integer of at most ten digits.
        obj["retryAfterSeconds"]?.let { v ->
            val n = v as? JNum ?: return null
            // This checks the number's literal text, so "1.0", "-1", "01" and exponent forms all
            // fail. The largest accepted value is 9999999999.
            if (!(n.text?.matches(Regex("^(0|[1-9][0-9]{0,9})$")) ?: false)) return null
        }
        // A present reason is a string; a known code carries only its own.
        val reason = if ("reason" in keys) obj["reason"] as? String ?: return null else null
        // return_source_occupied needs a reason, since null is not in OCCUPIED. device_revoked may
        // omit one.
        val ok = when (code) {
            "device_revoked" -> reason == null || reason in REVOKED
            "return_source_occupied" -> reason in OCCUPIED
            else -> reason == null
        }
        return if (ok) Envelope(code, reason) else null
    }

    /** Proof of a closed refusal: strict body, allowed pair, valid reason. */
    fun proven(status: Int, bytes: ByteArray): Envelope? {
        val e = envelope(bytes) ?: return null
        // An unlisted status gives null even for a valid body. The code must belong to this
        // status, so account_deleted is proven only with 410.
        val allowed = CLOSED[status] ?: return null
        return if (e.code in allowed) e else null
    }
}
