package app.ralrevel.preview

import java.io.IOException

import org.json.JSONObject

object AssistantCancellation {
    val terminal = setOf("completed", "cancelled", "failed", "unknown")

    /**
     * Whether a dispatching request already carries a recorded cancellation,
     * read from context.manifest.cancelRequestedMs.
     */
    fun recorded(result: JSONObject): Boolean =
        result.optString("status") == "dispatching" &&
            (result.optJSONObject("context")?.optJSONObject("manifest")?.opt("cancelRequestedMs") as? Number)
                ?.toLong()
                ?.let { it > 0 } == true

    /** Cancels one exact request, or reads it and cancels it only while it is
     *  still active and no cancellation has been recorded. */
    fun reconcile(
        http: PreviewTransport,
        request: AssistantLocal,
        sendCancel: Boolean,
    ): JSONObject? {
        val requestId = request.id
        val path = "/v1/assistant/requests/$requestId"
        if (sendCancel) {
            return reconcileCancel(request, http, path, requestId)
        }
        // A request the server does not find returns null without a cancel.
        val result = reconcileRead(http, path) ?: return null
        // A cancel is sent only for this same request, still active, with no cancellation
        // recorded. Otherwise the read result is returned unchanged.
        if (result.optString("requestId") == requestId &&
            result.optString("status") in setOf("dispatching", "retryable", "awaiting_continue") &&
            !recorded(result)
        ) return reconcileCancel(request, http, path, requestId)
        return result
    }

    /** Observes the exact remote request without changing it. */
    private fun reconcileRead(transport: PreviewTransport, path: String): JSONObject? =
        existing { transport.request(path) }

    private fun reconcileCancel(
        local: AssistantLocal,
        transport: PreviewTransport,
        path: String,
        requestId: String,
    ): JSONObject? {
        // An IOException leaves the cancel outcome unknown, so the request is read back rather
        // than cancelled again.
        val cancelled = try {
            try {
                transport.request(
                    "$path/cancel",
                    json("kind" to "assistantCancel", "requestId" to requestId),
                )
            } catch (fault: HttpFault) {
                // A 404 not_found cancel yields null; any other HTTP fault propagates.
                if (fault.status != 404 || fault.code != "not_found") throw fault
                null
            }
        } catch (_: IOException) {
            return reconcileRead(transport, path)
        }
        // For DAY_REVIEW, a request the cancel call did not find is also probed at its progress
        // path. Only not_found is tolerated there, and the result stays null.
        if (cancelled == null && local.purpose == "DAY_REVIEW") {
            try {
                transport.request("$path/progress")
            } catch (fault: HttpFault) {
                if (fault.status != 404 || fault.code != "not_found") throw fault
            }
        }
        return cancelled
    }

    /** Returns null only when the server reports the request as not found;
     *  every other fault propagates. */
    private fun existing(call: () -> JSONObject): JSONObject? = try {
        call()
    } catch (fault: HttpFault) {
        if (fault.status == 404 && fault.code == "not_found") null else throw fault
    }
}
