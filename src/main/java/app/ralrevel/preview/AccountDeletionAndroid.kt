package app.ralrevel.preview

import org.json.JSONObject

/** Converts an ordered map into a JSON object via its backup text form. */
internal fun jsonOf(o: LinkedHashMap<String, Any?>?): JSONObject? = o?.let { JSONObject(String(backupJsonText(it))) }

/** Converts a parsed object back into an ordered map, or an empty one if it is not an object. */
internal fun objOf(o: JSONObject): LinkedHashMap<String, Any?> =
    parseJson(o.toString().toByteArray()) as? LinkedHashMap<String, Any?> ?: linkedMapOf()

/**
 * Runs one deletion route, retrying a 401 exactly once with a fresh lease and a re-minted token.
 * Each attempt takes its own lease, mints the route's token under that lease, then checks the
 * deletion record and context inside the lock before sending.
 */
@Throws(HttpFault::class)
fun DeviceLink.deletionCall(
    purpose: String,
    ctx: DeletionContext,
    op: String,
    method: String,
    path: String,
    body: JSONObject?,
): JSONObject {
    val route = "$method $path"
    require(route in DeletionRoutes.PHONE) { "deletion_route" }
    // A missing or empty admissionId reaches the rules as null.
    val admissionId = body?.optString("admissionId").orEmpty().ifEmpty { null }
    fun attempt(token: String?): Pair<LinkCall, String> {
        beforeLease?.invoke(route)
        return leased {
            val tok = tokenForUnder(purpose, ctx.userId, ctx.installationId, token)
            inLease?.invoke(route)
            // The record and context are re-read under the lock on every attempt. A change since
            // the caller built ctx aborts with DispatchContextChanged before anything is sent.
            synchronized(lock) {
                admit(purpose)
                val cur = read()
                val row = deletionField(cur) ?: throw DispatchContextChanged("operation")
                if (contextOf(cur, ctx.db) != ctx) throw DispatchContextChanged("context")
                DeletionRules.dispatchable(route, row, op, admissionId)
                    ?.let { throw DispatchContextChanged(it) }
            }
            Pair(net.send(method, path, body, tok), tok)
        }
    }
    val (first, used) = attempt(null)
    return try { first.response() } catch (e: HttpFault) {
        // Only a 401 is retried; any other fault propagates unchanged.
        if (e.status != 401) throw e
        // A second 401 is not caught, so at most two attempts are made. The rejected token is
        // handed back so a fresh one is minted.
        attempt(used).first.response()
    }
}

/** Reads the public receipt status for an operation from the link's own origin. */
fun DeviceLink.deletionStatus(origin: String, op: String, secret: String): JSONObject {
    // This check runs before the request, so the receipt secret is only ever posted to this link's
    // own base.
    if (origin != base) throw DispatchContextChanged("origin")
    return http(
        "POST", "/v1/public/account-deletion/status",
        JSONObject().put("operationId", op).put("receiptSecret", secret), null,
    )
}
