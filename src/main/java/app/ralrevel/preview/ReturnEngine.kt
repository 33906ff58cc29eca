/*
 * Drives a return authenticated by a Google ID token through a port that keeps a local barrier
 * record, and reports every outcome as a string code such as "refused:…", "failed:…" or a phase
 * name. A start checks the barrier, entry and shown context, may connect first, and chooses
 * between a plain and an isolated start. Each attempt prepares locally, fetches a nonce challenge,
 * obtains a token for that nonce, marks the barrier sent, posts, and lets the port settle the
 * answer. A committed return then runs through proceed(), which advances the local phases until a
 * restart is required. check(), cancel() and recover() resolve barriers left sent or prepared,
 * while link() and identities() talk to the account endpoints without opening a barrier.
 */
package app.ralrevel.preview

import java.io.IOException
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException

/** Drives a Google-authenticated return through its port */
class ReturnEngine(
    private val port: ReturnPort,
    private val newId: () -> String = { UUID.randomUUID().toString() },
) {
    // Parses the port's raw answer with the companion availability(), so a non-2xx status or a
    // malformed body surfaces as a thrown ReturnRefused rather than a result.
    fun availability(): GoogleAvailability = availability(port.availability())

    /** Releases the local preparation, ignoring failures */
    private fun releaseLocal(op: String, dropCandidate: Boolean = false) {
        // The release failure is swallowed but changed() still runs, so observers refresh even
        // when the release threw.
        runCatching { port.releasePrepared(op, dropCandidate) }; port.changed()
    }

    // Treats authorization failures as a sign that the remembered isolated candidate is no longer
    // accepted: HTTP 401 or 403 faults, or refusals with one of the listed challenge codes, such
    // as "challenge:http_401", which challenge() builds for a 401 answer that has no envelope
    // code.
    private fun staleCandidate(e: Throwable): Boolean =
        (e is HttpFault && (e.status == 401 || e.status == 403)) || (e is ReturnRefused &&
                e.code in setOf("challenge:unauthorized", "challenge:http_401",
                    "challenge:forbidden", "challenge:device_revoked", "challenge:http_403"))

    /** Starts a return for the shown context and reports its outcome as a code */
    suspend fun start(
        shown: ReturnContext,
        audience: String,
        credentials: GoogleCredentials,
    ): String {
        // The guards run in order: any barrier means a return is already under way, a pending
        // entry is reported as the refusal reason itself, and the context must still equal what
        // was shown, so a stale screen never starts a return.
        if (port.barrier() != null) return "refused:return_active"
        port.entry()?.let { return "refused:$it" }
        if (port.context() != shown) return "refused:context_changed"
        // A context shown as "none" is connected first and must come back as the same choice
        val context = if (shown.mode != "none") shown else {
            // Only cancellation is rethrown, so coroutine cancellation propagates; every other
            // connect failure becomes a result code via code().
            try { port.connect() } catch (e: Exception) {
                if (e is CancellationException) throw e
                port.changed()
                return "failed:connect:${code(e)}"
            }
            val built = port.context() ?: return "refused:not_connected"
            // The connected context must still be a "choose" over the same db and files and carry
            // an owner and installation id, which identities() needs for the isolation check
            // below.
            if (built.mode != "choose" || built.db != shown.db
                || built.files != shown.files || built.owner == null || built.installationId == null) {
                return "refused:context_changed"
            }
            port.entry()?.let { return "refused:$it" }
            built
        }
        // Because of short-circuiting, identities() is only called for an already-connected
        // context whose local slot is occupied; the run block can return a refusal from start()
        // directly.
        val isolated = shown.mode != "none" && port.canIsolate() &&
                port.localOccupied(context) && run {
            val owner = context.owner ?: return "refused:not_connected"
            val identity = context.installationId ?: return "refused:not_connected"
            val identities = try { identities(owner, identity) } catch (e: Exception) {
                if (e is CancellationException) throw e
                port.changed(); return "failed:${code(e)}"
            }
            // identities() is a network call, so barrier, entry and context are checked again
            // after it.
            if (port.barrier() != null) return "refused:return_active"
            port.entry()?.let { return "refused:$it" }
            if (port.context() != context) return "refused:context_changed"
            // With no linked identity the start is isolated
            identities.isEmpty()
        }
        if (isolated) return attemptStart(
            context, audience, credentials, isolated = true, freshCandidate = false)
        val result = attemptStart(
            context, audience, credentials, isolated = false, freshCandidate = false)
        // Only a "refused:return_source_occupied…" result leads to a retry, and only when the port
        // can isolate; every other result, success or failure, is returned unchanged.
        if (!result.startsWith("refused:return_source_occupied") || !port.canIsolate()) return result
        // The source turned out occupied: retry once as an isolated start
        if (port.barrier() != null) return "refused:return_active"
        port.entry()?.let { return "refused:$it" }
        if (port.context() != context) return "refused:context_changed"
        return attemptStart(context, audience, credentials, isolated = true, freshCandidate = false)
    }

    // Runs one attempt; the barrier is marked sent before the post is made, so an interrupted post
    // leaves a "handed" record that recover() can turn into "unknown".
    private suspend fun attemptStart(
        baseCtx: ReturnContext, audience: String, credentials: GoogleCredentials,
        isolated: Boolean, freshCandidate: Boolean,
    ): String {
        // Each attempt takes a new operation id, so the retry after a stale candidate does not
        // reuse the released one.
        val op = newId()
        val prepared = try {
            // The isolated path returns the context it began with; the plain path pairs the
            // barrier with baseCtx, and beganCtx is what later context checks compare against.
            if (isolated) port.beginIsolated(baseCtx, op, audience, freshCandidate)
            else port.begin(baseCtx, op, audience) to baseCtx
        } catch (refused: ReturnRefused) { return "refused:${refused.code}" }
        catch (e: Exception) {
            if (e is CancellationException) throw e
            port.changed(); return "failed:${code(e)}"
        }
        val b0 = prepared.first
        val beganCtx = prepared.second
        port.changed()
        val challenge = try {
            // challenge() checks the answer against the audience and the current time, and any
            // refusal it throws is handled by the catch below.
            challenge(port.call(op, "challenge", challengeBody("return", op)), audience, port.now())
        } catch (e: Exception) {
            when {
                e is CancellationException -> { releaseLocal(op); throw e }
                // The recursive call sets freshCandidate, so this branch can match at most once
                // per start.
                isolated && !freshCandidate && staleCandidate(e) -> {
                    // A stale remembered candidate is dropped and the start is
                    // retried once with a fresh one against the same context
                    releaseLocal(op, dropCandidate = true)
                    // If any of these checks fails, control falls through to the failure return
                    // after the when.
                    if (port.barrier() == null && port.entry() == null &&
                        port.context() == baseCtx) {
                        return attemptStart(
                            baseCtx, audience, credentials, isolated = true, freshCandidate = true)
                    }
                }
                else -> releaseLocal(op)
            }
            return "failed:${code(e)}"
        }
        val credential = try {
            credentials.idToken(audience, challenge.nonce)
        } catch (e: Exception) {
            // Releasing before the cancellation is rethrown means a cancelled credential prompt
            // leaves no prepared barrier behind.
            releaseLocal(op)
            if (e is CancellationException) throw e
            return "failed:credential"
        }
        when (credential) {
            is CredentialResult.Token -> {
                val barrier = port.barrier()
                // While the credential prompt was open, cancel() or recover() may have replaced
                // the barrier; the attempt then ends without a release, since the barrier is no
                // longer this attempt's prepared one.
                if (barrier?.op != op || barrier.phase != "prepared")
                    return "failed:return_changed"
                if (port.context() != beganCtx) {
                    releaseLocal(op); return "refused:context_changed"
                }
                // The credential prompt can outlast the challenge, and challenge() only checked
                // expiry when the challenge was fetched.
                if (!challenge.expiresAt.isAfter(port.now())) {
                    releaseLocal(op); return "failed:google_challenge_expired"
                }
                val body = postBody(op, challenge.challengeId, credential.idToken,
                    b0.source.writer)
                // The barrier is recorded as sent with post "handed" before the network call, so
                // after a crash during the call recover() finds "handed" and marks it unknown for
                // check() to observe.
                port.advance(op) {
                    it.copy(phase = "sent", post = "handed",
                        sentAt = port.now().toString())
                }
                port.changed()
                val answer = try {
                    port.call(op, "post", body)
                } catch (e: Exception) {
                    if (e is CancellationException) {
                        // A cancelled post is still settled with the "cancelled" code before the
                        // exception is rethrown.
                        port.settlePost(op, null, "cancelled"); port.changed(); throw e
                    }
                    // The fault's code is given to settlePost, and the port's verdict, not the
                    // exception, becomes the result.
                    return settled(port.settlePost(op, null, code(e)), credential.name)
                }
                return settled(port.settlePost(op, answer, null), credential.name)
            }
            CredentialResult.Cancelled -> { releaseLocal(op); return "cancelled:credential" }
            is CredentialResult.Unavailable -> {
                releaseLocal(op)
                return "failed:credential_unavailable:${credential.code}"
            }
            CredentialResult.NoAccount -> { releaseLocal(op); return "failed:no_google_account" }
        }
    }

    // Only "committed" goes further: the account name is shown for the target user, with failures
    // ignored, and proceed() then drives the local phases, so a successful start usually returns
    // "restart_required".
    private fun settled(r: String, account: String?): String {
        port.changed()
        if (r != "committed") return r
        port.barrier()?.descriptor?.target?.userId?.let { runCatching { port.display(it, account) } }
        return proceed()
    }

    /** Observes a sent return whose outcome is unknown, or continues an adopted one */
    fun check(): String {
        val b = port.barrier() ?: return "none"
        // Adopted phases continue through proceed(), while a sent barrier whose post is still
        // handed answers "busy".
        if (b.phase != "sent") return if (b.phase in ReturnBarrier.ADOPTED) proceed() else "phase:${b.phase}"
        if (b.post != "unknown") return "busy"
        val r = observe(b.op, "get")
        // An "absent" observation is followed by a delete of the same operation, and the delete's
        // settled result is returned.
        if (r == "absent") return delete(b.op)
        return if (r == "committed") proceed() else r
    }

    /** Releases a prepared return locally, or asks the server to delete an unknown one */
    fun cancel(): String {
        val b = port.barrier() ?: return "none"
        // A prepared return has not been posted yet, so it is released locally without a server
        // call.
        if (b.phase == "prepared") { port.release(b.op, "local_prepared"); port.changed(); return "cancelled:local" }
        if (b.phase == "sent" && b.post == "unknown")
            // If the delete settles as "committed", the return had already landed; the local
            // phases are driven and the result is prefixed with "too_late:".
            return delete(b.op).let { if (it == "committed") "too_late:${proceed()}" else it }
        if (b.phase == "sent") return "busy"
        return "too_late"
    }

    private fun delete(op: String): String = observe(op, "delete")

    /** Calls the route and lets the port settle the observed answer or fault */
    private fun observe(op: String, route: String): String {
        val r = try { port.call(op, route, null) } catch (e: Exception) {
            if (e is CancellationException) throw e
            val f = when {
                // The order matters: a fault coded device_revoked is reported as revoked even when
                // its status is 410, and a reason "x" gives "revoked:x".
                e is HttpFault && e.code == "device_revoked" -> "revoked" + (e.reason?.let { ":$it" } ?: "")
                e is HttpFault && e.status == 410 -> "account_deleted"
                else -> code(e)
            }
            return port.settleObservation(op, route, null, f).also { port.changed() }
        }
        return port.settleObservation(op, route, r, null).also { port.changed() }
    }

    /** Releases a prepared return and marks a handed post as unknown after a restart */
    fun recover(): String {
        // Key reconciliation is tried first, and its failure does not stop recovery.
        runCatching { port.reconcileKey() }
        val b = port.barrier() ?: return "none"
        return when {
            b.phase == "prepared" -> { port.release(b.op, "local_prepared"); port.changed(); "released:prepared" }
            // A handed post may or may not have reached the server, so it is marked unknown with
            // note "restart" for check() or cancel() to resolve.
            b.phase == "sent" && b.post == "handed" -> {
                port.advance(b.op) { it.copy(post = "unknown", note = "restart") }
                port.changed(); "unknown:restart"
            }
            else -> b.phase
        }
    }

    /** Drives the barrier through its local phases, at most STEPS times */
    fun proceed(progress: (String) -> Unit = {}): String {
        // Each pass reads the barrier again because advance() rewrites it; "committed" and
        // "hydrating" loop, "verified" and "activating" stop with "restart_required", and any
        // other phase is returned as it stands.
        repeat(STEPS) {
            val b = port.barrier() ?: return "none"
            when (b.phase) {
                "activating" -> return "restart_required"
                "verified" -> {
                    // The port is pointed at the barrier before the phase becomes "activating".
                    port.point(b)
                    port.advance(b.op) { it.copy(phase = "activating") }
                    port.changed(); return "restart_required"
                }
                "committed" -> {
                    port.advance(b.op) { it.copy(phase = "hydrating") }
                    port.changed()
                }
                "hydrating" -> {
                    val h = port.hydrate(b, progress)
                    when (h.state) {
                        "verified" -> port.advance(b.op) {
                            it.copy(phase = "verified", note = null, shortfall = 0, verified = h.facts)
                        }
                        "space" -> {
                            port.advance(b.op) { it.copy(note = "space", shortfall = h.shortfall) }
                            port.changed(); return "space:${h.shortfall}"
                        }
                        "progress" -> {
                            // Clear a previous space note once hydration moves again
                            if (b.note != null || b.shortfall > 0) port.advance(b.op) {
                                it.copy(note = null, shortfall = 0)
                            }
                        }
                        else -> {
                            // The phase stays "hydrating" with a note, so a later proceed() tries
                            // hydration again.
                            port.advance(b.op) { it.copy(note = h.code ?: "failed") }
                            port.changed(); return "failed:${h.code ?: "failed"}"
                        }
                    }
                    port.changed()
                }
                else -> return b.phase
            }
        }
        // Reached only after STEPS passes that all ended in "committed" or non-terminal hydration.
        return "progress"
    }

    /** Links a Google identity to the signed-in account through a nonce challenge;
       opens no local barrier */
    suspend fun link(
        owner: String, installation: String, audience: String, credentials: GoogleCredentials,
    ): String {
        if (port.barrier() != null) return "refused:return_active"
        val shown = port.context()
        // A null context gives a null owner, which differs from the given owner and is refused.
        if (shown?.owner != owner || shown.installationId != installation)
            return "refused:context_changed"
        val op = newId()
        val challenge = try {
            challenge(
                port.identityCall(owner, installation, "POST",
                    "/v1/account/google/challenge", challengeBody("link", op)),
                audience, port.now(),
            )
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            return "failed:${code(e)}"
        }
        // Unlike attemptStart, an exception from the credential call is not caught here and
        // reaches the caller.
        val credential = credentials.idToken(audience, challenge.nonce)
        when (credential) {
            is CredentialResult.Token -> {
                // The barrier and context are checked again because the credential prompt may have
                // taken time.
                if (port.barrier() != null || port.context() != shown)
                    return "refused:context_changed"
                val body = backupCanonical(linkedMapOf(
                    "challengeId" to challenge.challengeId,
                    "operationId" to op,
                    "idToken" to credential.idToken,
                ))
                val answer = try {
                    port.identityCall(owner, installation, "POST", "/v1/account/google/link", body)
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                    return "failed:${code(e)}"
                }
                if (answer.status !in 200..299) {
                    return "refused:${ReturnRefusals.envelope(answer.bytes)?.code ?: "http_${answer.status}"}"
                }
                val r = try { parseJson(answer.bytes) as? Map<*, *> } catch (_: Exception) { null }
                // The answer must hold exactly kind, provider and linkedAt, name Google, and carry
                // a parseable linkedAt instant; anything else is a protocol error.
                if (r?.get("kind") != "accountIdentity" || r["provider"] != "google" ||
                    !ReturnFormat.exactly(r, "kind", "provider", "linkedAt") ||
                    ReturnFormat.instant(
                        r["linkedAt"] as? String) == null) {
                    return "failed:protocol_error"
                }
                // Show the Google account name for the linked owner
                runCatching { port.display(owner, credential.name) }
                port.changed()
                return "linked"
            }
            CredentialResult.Cancelled -> return "cancelled:credential"
            is CredentialResult.Unavailable ->
                return "failed:credential_unavailable:${credential.code}"
            CredentialResult.NoAccount -> return "failed:no_google_account"
        }
    }

    // Returns the linkedAt strings of linked Google identities, at most one; an empty list is what
    // makes start() isolate. Failures throw ReturnRefused with an "identities:" prefix.
    fun identities(owner: String, installation: String): List<String> {
        val answer = port.identityCall(owner, installation, "GET", "/v1/account/identities", null)
        if (answer.status !in 200..299) {
            throw ReturnRefused("identities:${
                ReturnRefusals.envelope(answer.bytes)?.code ?: "http_${answer.status}"
            }")
        }
        val body = try { parseJson(answer.bytes) as? Map<*, *> } catch (_: Exception) { null }
        val values = body?.get("identities") as? List<*>
        if (body?.get("kind") != "accountIdentities" ||
            !ReturnFormat.exactly(body, "kind", "identities") || values == null || values.size > 1) {
            throw ReturnRefused("identities:protocol_error")
        }
        return values.map {
            val map = it as? Map<*, *>
            val linkedAt = map?.get("linkedAt") as? String
            if (map == null || !ReturnFormat.exactly(map, "provider", "linkedAt") ||
                map["provider"] != "google" ||
                ReturnFormat.instant(linkedAt) == null)
                throw ReturnRefused("identities:protocol_error")
            requireNotNull(linkedAt)
        }
    }

    companion object {
        /**
         * Bounds the number of passes in proceed().
         */
        const val STEPS = 100_000
        /**
         * Fields are encoded in insertion order, action before operationId.
         */
        fun challengeBody(action: String, op: String): ByteArray =
            backupCanonical(linkedMapOf("action" to action, "operationId" to op))
        /**
         * The source writer comes from the prepared barrier's source, so the post names the writer
         * that was prepared.
         */
        fun postBody(
            op: String, challenge: String, idToken: String, sourceWriter: String,
        ): ByteArray = backupCanonical(linkedMapOf(
            "operationId" to op,
            "challengeId" to challenge,
            "idToken" to idToken,
            "sourceWriter" to sourceWriter,
        ))

        /**
         * When available is true the body must also hold a serverClientId matching CLIENT; when
         * false it must hold exactly kind and available, so the audience is null.
         */
        fun availability(a: RawAnswer): GoogleAvailability {
            if (a.status !in 200..299) {
                throw ReturnRefused(
                    "availability:${ReturnRefusals.envelope(a.bytes)?.code ?: "http_${a.status}"}")
            }
            val r = try { parseJson(a.bytes) as? Map<*, *> } catch (_: Exception) { null }
            if (r == null) throw ReturnRefused("availability:protocol_error")
            val available = r["available"] as? Boolean
            val audience = r["serverClientId"] as? String
            if (r["kind"] != "googleSignIn" || available == null ||
                if (available) {
                    !ReturnFormat.exactly(r, "kind", "available", "serverClientId") ||
                            audience?.matches(CLIENT) != true
                } else !ReturnFormat.exactly(r, "kind", "available")) {
                throw ReturnRefused("availability:protocol_error")
            }
            return GoogleAvailability(available, audience)
        }

        /**
         * The checks run in order: status, JSON, shape, then audience and expiry, so each failure
         * gets its own code.
         */
        fun challenge(a: RawAnswer, audience: String, now: Instant): ReturnChallenge {
            if (a.status !in 200..299)
                throw ReturnRefused("challenge:${ReturnRefusals.envelope(a.bytes)?.code ?: "http_${a.status}"}")
            val r = try { parseJson(a.bytes) as? Map<*, *> } catch (_: Exception) { null }
            if (r == null) throw ReturnRefused("challenge:protocol_error")
            val challenge = r["challengeId"] as? String
            val nonce = r["nonce"] as? String
            val expiry = ReturnFormat.instant(r["expiresAt"] as? String)
            if (r["kind"] != "googleChallenge" ||
                !ReturnFormat.exactly(r, "kind", "challengeId", "nonce", "serverClientId", "expiresAt") ||
                !ReturnFormat.uuid(challenge) || !ReturnFormat.hex64(nonce) || expiry == null) {
                throw ReturnRefused("challenge:protocol_error")
            }
            if (r["serverClientId"] != audience) throw ReturnRefused("challenge:audience_changed")
            // An expiry equal to now already counts as expired.
            if (!expiry.isAfter(now)) throw ReturnRefused("challenge:google_challenge_expired")
            return ReturnChallenge(requireNotNull(challenge), requireNotNull(nonce), expiry)
        }

        /**
         * Maps failures to result codes, for example an HttpFault with status 503, code "busy" and
         * no reason gives "http:503:busy", and an IOException gives "network".
         */
        fun code(e: Throwable): String = when (e) {
            is ReturnRefused -> e.code
            is HttpFault -> "http:${e.status}:${e.code}" + (e.reason?.let { ":$it" } ?: "")
            is DispatchContextChanged -> "context_changed:${e.reason}"
            is ReplacementHold -> "hold:${e.reason}"
            is BackupFault -> e.code
            is IOException -> "network"
            else -> "error"
        }
        /**
         * Digits, a dash, lowercase letters or digits, then the fixed Google suffix;
         * "123-abc.apps.googleusercontent.com" matches, while uppercase letters do not.
         */
        private val CLIENT = Regex("^[0-9]{1,32}-[0-9a-z]{1,64}\\.apps\\.googleusercontent\\.com$")
    }
}
