/*
 * Runs an account return against a DeviceLink's saved JSON profile. It prepares a fresh
 * installation identity, records a guarded barrier, and then either adopts and activates the
 * returned account or releases back to the displaced identity. Every mutating step takes lock,
 * reads the profile with read(), checks it, edits the JSONObject and writes it back with store(),
 * and most of them first reconcile the selected key with the saved installation. The barrier lives
 * under accountReturn, and an isolated return also parks the displaced identity under returnOrigin
 * and may cache a reusable candidate under returnCandidate and returnCandidateKey. Requests go out
 * only while callAllowed finds the barrier phase open for that route, and server answers flow
 * through settlePost or settleObservation into applyReturn.
 */
package app.ralrevel.preview

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * The four session fields are handled as one group: tokensOf needs all four, and writeTokens and
 * adoptLocked set or remove them together.
 */
private val SESSION_TOKEN_KEYS = listOf("accessToken", "accessExpiresAt", "refreshToken", "refreshExpiresAt")

/** Read views. */
internal fun DeviceLink.returnField(saved: JSONObject?): ReturnBarrier? {
    // An absent key means no barrier (null), but a key that is present and cannot be read throws
    // BackupFault("return_unreadable") instead of looking absent.
    if (saved == null || !saved.has("accountReturn")) return null
    // optJSONObject yields null when the stored value is not a JSON object, such as a string or
    // JSON null, and that case is treated as unreadable.
    val raw = saved.optJSONObject("accountReturn") ?: throw BackupFault("return_unreadable")
    // ReturnBarrier.of returning null for a well-formed object is also reported as unreadable.
    return obj(raw).let { ReturnBarrier.of(it) } ?: throw BackupFault("return_unreadable")
}

/**
 * Unlike its neighbours, this reader does not throw BackupFault itself: the possibly null object
 * goes through obj and straight to ReturnCollection.of with the flag true.
 */
internal fun DeviceLink.returnCollectionField(saved: JSONObject?): ReturnCollection? =
    if (saved != null && saved.has("returnCollection"))
        ReturnCollection.of(obj(saved.optJSONObject("returnCollection")), true) else null

internal fun DeviceLink.returnOriginField(saved: JSONObject?): ReturnOrigin? {
    if (saved == null || !saved.has("returnOrigin")) return null
    val raw = saved.optJSONObject("returnOrigin") ?: throw BackupFault("return_unreadable")
    return obj(raw).let { ReturnOrigin.of(it) } ?: throw BackupFault("return_unreadable")
}

/**
 * Same contract as returnField: a missing key gives null, and a non-object value or one that
 * ReturnCandidate.of rejects throws.
 */
internal fun DeviceLink.returnCandidateField(saved: JSONObject?): ReturnCandidate? {
    if (saved == null || !saved.has("returnCandidate")) return null
    val raw = saved.optJSONObject("returnCandidate") ?: throw BackupFault("return_unreadable")
    return obj(raw).let { ReturnCandidate.of(it) } ?: throw BackupFault("return_unreadable")
}

/**
 * The cached candidate key must be a string that passes ReturnFormat.uuid; a number or a malformed
 * string throws rather than returning null.
 */
internal fun DeviceLink.returnCandidateKeyField(saved: JSONObject?): String? {
    if (saved == null || !saved.has("returnCandidateKey")) return null
    val raw = saved.opt("returnCandidateKey") as? String ?: throw BackupFault("return_unreadable")
    return raw.takeIf { ReturnFormat.uuid(it) } ?: throw BackupFault("return_unreadable")
}

/**
 * A missing key yields an empty list. A value that is not an array, or that does not parse back as
 * a list, throws.
 */
internal fun DeviceLink.archivedProfilesField(saved: JSONObject?): List<ArchivedProfile> {
    if (saved == null || !saved.has("archivedProfiles")) return emptyList()
    val raw = saved.optJSONArray("archivedProfiles") ?: throw BackupFault("return_unreadable")
    // The array is serialised back to UTF-8 bytes and re-parsed with parseJson, so
    // ArchivedProfile.of receives parseJson's list elements rather than org.json objects.
    val value = parseJson(raw.toString().toByteArray(Charsets.UTF_8)) as? List<*>
        ?: throw BackupFault("return_unreadable")
    return value.map { ArchivedProfile.of(it) }
}

/**
 * Passes both the objects and whether their keys existed, so ActivationRecord.current can tell an
 * absent record from an empty one.
 */
internal fun DeviceLink.activationOf(saved: JSONObject): ActivationRecord {
    val receipt = obj(saved.optJSONObject("lastReplacement")).let { ReplaceReceipt.of(it) }
    return ActivationRecord.current(
        obj(saved.optJSONObject("activation")),
        saved.has("activation"),
        receipt,
        saved.has("lastReplacement"),
    )
}

/**
 * These read-only views each call read() afresh and take no lock themselves.
 */
internal fun DeviceLink.returnBarrier(): ReturnBarrier? = returnField(read())

internal fun DeviceLink.returnCollection(): ReturnCollection? = returnCollectionField(read())

internal fun DeviceLink.archivedProfiles(): List<ArchivedProfile> = archivedProfilesField(read())

/** Falls back to the original record when no profile is saved. */
internal fun DeviceLink.activationStrict(): ActivationRecord =
    read()?.let { activationOf(it) } ?: ActivationRecord.ORIGINAL_RECORD

/**
 * True when either a replacement or an account-return barrier is saved; false when nothing is
 * saved.
 */
internal fun DeviceLink.anyBarrier(): Boolean =
    read()?.let { it.has("replacement") || it.has("accountReturn") } ?: false

internal fun DeviceLink.lastReturn(): ReturnReceipt? =
    ReturnReceipt.of(obj(read()?.optJSONObject("lastReturn")))

/**
 * optString returns an empty string for a missing key, and that case becomes null here.
 */
internal fun DeviceLink.revokedReason(): String? =
    read()?.optString("revokedReason")?.takeIf { it.isNotEmpty() }

internal val DeviceLink.keyExists: Boolean get() = keys.exists

internal val DeviceLink.canIsolateReturn: Boolean get() = keys.supportsIsolation

/**
 * When the saved installationId is a valid UUID, differs from the selected key, and a key for it
 * exists, that key is selected, so key selection follows the stored profile. Callers are expected
 * to hold lock already, as reconcileReturnKey does.
 */
internal fun DeviceLink.reconcileReturnKeyLocked(saved: JSONObject?) {
    if (saved == null || !keys.supportsIsolation || !keys.exists) return
    val installationId = saved.optJSONObject("installation")?.optString("installationId")
        ?.takeIf(ReturnFormat::uuid)
    if (installationId != null && keys.id != installationId && keys.has(installationId)) keys.select(installationId)
}

internal fun DeviceLink.reconcileReturnKey() = synchronized(lock) { reconcileReturnKeyLocked(read()) }

/** True when a receipt exists or the shown profile still holds local data. */
internal fun DeviceLink.localOccupied(store: NativeStore, settingsDraft: Boolean, shown: ReturnContext): Boolean {
    // A stored return or replacement receipt counts as occupied whatever the shown mode is.
    if (lastReturn() != null || lastReplacement() != null) return true
    // Only the "new" and "restore" modes go on to inspect stored data; every other mode reports
    // unoccupied.
    if (shown.mode !in setOf("new", "restore")) return false
    // All count queries run inside one read snapshot. The || chain stops at the first positive
    // result, so later queries and settingsDraft are evaluated only while earlier ones are zero.
    return store.readSnapshot {
        store.scalar(
            "SELECT (SELECT count(*) FROM writer)+(SELECT count(*) FROM sync)+" +
                "(SELECT count(*) FROM entity)+(SELECT count(*) FROM outbox)",
        ) > 0 ||
            store.scalar(
                "SELECT (SELECT count(*) FROM overlay WHERE status IN ('pending','conflict','retired'))+" +
                    "(SELECT count(*) FROM personal_intent WHERE status NOT IN ('accepted','done','superseded'))+" +
                    "(SELECT count(*) FROM author_pending WHERE status NOT IN ('accepted','synced'))+" +
                    "(SELECT count(*) FROM author_comment WHERE status NOT IN ('accepted','synced'))+" +
                    "(SELECT count(*) FROM author_file WHERE status NOT IN ('accepted','synced'))+" +
                    "(SELECT count(*) FROM source_pending WHERE status NOT IN ('accepted','synced'))+" +
                    "(SELECT count(*) FROM collector_item WHERE status NOT IN ('accepted','synced'))",
            ) > 0 ||
            store.scalar("SELECT (SELECT count(*) FROM boundary_draft)+(SELECT count(*) FROM draft_memory_note)") > 0 ||
            settingsDraft
    } as Boolean
}

/** Reads the stored session tokens, or null when any of them is missing. */
private fun tokensOf(saved: JSONObject): ReturnTokens? =
    if (SESSION_TOKEN_KEYS.all(saved::has)) ReturnTokens(
        saved.getString("accessToken"),
        saved.getString("accessExpiresAt"),
        saved.getString("refreshToken"),
        saved.getString("refreshExpiresAt"),
    ) else null

/**
 * A null token set removes all four keys, so a partial set is never left behind for tokensOf to
 * reject.
 */
private fun writeTokens(saved: JSONObject, tokens: ReturnTokens?) {
    if (tokens != null) {
        saved.put("accessToken", tokens.accessToken)
        saved.put("accessExpiresAt", tokens.accessExpiresAt)
        saved.put("refreshToken", tokens.refreshToken)
        saved.put("refreshExpiresAt", tokens.refreshExpiresAt)
    } else {
        SESSION_TOKEN_KEYS.forEach(saved::remove)
    }
}

/** Captures the current identity as the return origin. */
private fun captureOriginLocked(saved: JSONObject, db: String, files: String): ReturnOrigin {
    // getJSONObject and getString throw JSONException when the installation object or a field is
    // missing, so an origin is captured only from a complete identity.
    val installation = saved.getJSONObject("installation")
    val identity = ReturnIdentity(
        userId = installation.getString("userId"),
        writer = installation.getString("writer"),
        installationId = installation.getString("installationId"),
        deviceId = installation.getString("deviceId"),
    )
    // phoneDeviceId falls back to the deviceId when it is missing, because optString gives an
    // empty string, or when it is not a UUID. chosenAt becomes null unless it is a positive stored
    // value.
    val phoneDeviceId = installation.optString("phoneDeviceId").takeIf(ReturnFormat::uuid) ?: identity.deviceId
    return ReturnOrigin(
        identity = identity,
        phoneDeviceId = phoneDeviceId,
        mode = saved.getString("mode"),
        chosenAt = saved.optLong("chosenAt", 0L).takeIf { it > 0 },
        db = db,
        files = files,
        tokens = tokensOf(saved),
    )
}

/** Restore the captured origin identity. */
private fun restoreOriginLocked(saved: JSONObject, origin: ReturnOrigin) {
    // The installation object is rebuilt from the origin rather than patched, and revokedReason is
    // dropped, so a revocation recorded during the return does not carry over. chosenAt is removed
    // when the origin had none.
    val identity = origin.identity
    saved.put("mode", origin.mode)
    saved.remove("revokedReason")
    origin.chosenAt?.let { saved.put("chosenAt", it) } ?: saved.remove("chosenAt")
    saved.put(
        "installation",
        JSONObject()
            .put("installationId", identity.installationId)
            .put("deviceId", identity.deviceId)
            .put("phoneDeviceId", origin.phoneDeviceId)
            .put("kind", "android")
            .put("userId", identity.userId)
            .put("writer", identity.writer),
    )
    writeTokens(saved, origin.tokens)
}

/** Write a fresh-device candidate. */
private fun writeCandidateLocked(saved: JSONObject, cand: ReturnCandidate) {
    // The candidate starts in mode "choose" with no chosenAt, and its own deviceId doubles as
    // phoneDeviceId.
    val identity = cand.identity
    saved.put("mode", "choose")
    saved.remove("chosenAt")
    saved.put(
        "installation",
        JSONObject()
            .put("installationId", identity.installationId)
            .put("deviceId", identity.deviceId)
            .put("phoneDeviceId", identity.deviceId)
            .put("kind", "android")
            .put("userId", identity.userId)
            .put("writer", identity.writer),
    )
    writeTokens(saved, cand.tokens)
}

/** Capture the candidate. */
private fun captureCandidateLocked(saved: JSONObject): ReturnCandidate? = runCatching {
    // runCatching turns any missing field into null. The early return exits the whole function
    // because runCatching is inline.
    val installation = saved.optJSONObject("installation") ?: return null
    ReturnCandidate(
        identity = ReturnIdentity(
            userId = installation.getString("userId"),
            writer = installation.getString("writer"),
            installationId = installation.getString("installationId"),
            deviceId = installation.getString("deviceId"),
        ),
        tokens = tokensOf(saved),
    )
}.getOrNull()

/**
 * Requires key isolation and then works under both the lease and lock. A cached candidate may be
 * reused. Otherwise a key is obtained, proven with enrollment, and the resulting session is saved
 * as the new candidate.
 */
internal fun DeviceLink.prepareReturnCandidate(shown: ReturnContext, forceFresh: Boolean = false): ReturnCandidate {
    if (!keys.supportsIsolation) throw ReturnRefused("isolation_unavailable")
    return leased {
        synchronized(lock) {
            // An active hold refuses with the hold's own reason.
            hold?.reason()?.let { throw ReturnRefused(it) }
            val saved = read() ?: throw ReturnRefused("not_connected")
            reconcileReturnKeyLocked(saved)
            // These guards reappear in beginReturn and beginIsolatedReturn. The return is refused
            // while another return, replacement, observed writer or held deletion is recorded, or
            // when the mode is not one of ReturnBarrier.MODES, with "revoked" given its own code.
            if (returnField(saved) != null || returnOriginField(saved) != null) throw ReturnRefused("return_active")
            if (saved.has("replacement")) throw ReturnRefused("replace_active")
            if (saved.optString("writerObserved").isNotEmpty()) throw ReturnRefused("writer_observed")
            if (deletionField(saved)?.holdClass != null) throw ReturnRefused("deletion_active")
            val mode = saved.optString("mode")
            if (mode !in ReturnBarrier.MODES) {
                throw ReturnRefused(if (mode == "revoked") "device_revoked" else "not_connected")
            }
            val installation = saved.optJSONObject("installation") ?: throw ReturnRefused("not_connected")
            // The selected key, the saved installationId and the shown context's installationId
            // must all be the same id.
            if (!keys.exists || installation.optString("installationId") != keys.id ||
                shown.installationId != keys.id
            ) {
                throw ReturnRefused("installation_key")
            }
            if (!forceFresh) {
                val cached = returnCandidateField(saved)
                // A cached candidate is reused only if its key still exists, it is not the shown
                // installation, and it belongs to a different user than the shown owner.
                if (cached != null && keys.has(cached.identity.installationId) &&
                    cached.identity.installationId != shown.installationId && cached.identity.userId != shown.owner
                ) {
                    return@leased cached
                }
            }
            fun acquireKey(forceNew: Boolean): String {
                if (!forceNew) {
                    // Without forceNew, the saved candidate key is reused when it is not the shown
                    // installation and its key exists.
                    returnCandidateKeyField(saved)?.takeIf { it != shown.installationId && keys.has(it) }?.let { return it }
                }
                val minted = keys.mint()
                // The minted key is stored before any network call, and the stale cached candidate
                // is dropped. A later non-forced call therefore reuses this key instead of minting
                // another.
                saved.remove("returnCandidate")
                saved.put("returnCandidateKey", minted)
                store(saved)
                return minted
            }
            var installationId = acquireKey(forceFresh)
            val session = try {
                obj(
                    proveFor(installationId, enroll = true) {
                        hold?.reason()?.let { throw ReturnRefused(it) }
                    },
                )
            } catch (fault: HttpFault) {
                // A 403 or 409 on a reused key triggers one retry with a freshly minted key. With
                // forceFresh the key was already new, so the fault is rethrown. Any other fault is
                // always rethrown.
                if (!forceFresh && (fault.status == 403 || fault.status == 409)) {
                    installationId = acquireKey(true)
                    obj(
                        proveFor(installationId, enroll = true) {
                            hold?.reason()?.let { throw ReturnRefused(it) }
                        },
                    )
                } else {
                    throw fault
                }
            }
            val proof = ReturnSession.of(session)
            // The session must prove the exact key that was sent and must belong to a different
            // user than the shown owner; anything else is treated as a protocol error.
            if (proof.installationId != installationId || proof.userId == shown.owner) {
                throw BackupFault("protocol_error")
            }
            val candidate = ReturnCandidate.fromSession(proof)
            // The key and candidate are saved together in one store, so a later call can return
            // this candidate without proving again.
            saved.put("returnCandidateKey", installationId)
            saved.put("returnCandidate", json(candidate.obj()))
            store(saved)
            candidate
        }
    }
}

/** Records a prepared return barrier. */
internal fun DeviceLink.beginReturn(
    shown: ReturnContext,
    op: String,
    audience: String,
    current: () -> ReturnContext?,
    precheck: () -> String?,
    kept: () -> Pair<Long, Long>,
): ReturnBarrier = barrierChange {
    // Repeats the same guards as prepareReturnCandidate, but without the shown-installation match
    // and the hold check.
    synchronized(lock) {
        val saved = read() ?: throw ReturnRefused("not_connected")
        reconcileReturnKeyLocked(saved)
        if (returnField(saved) != null || returnOriginField(saved) != null) throw ReturnRefused("return_active")
        if (saved.has("replacement")) throw ReturnRefused("replace_active")
        if (saved.optString("writerObserved").isNotEmpty()) throw ReturnRefused("writer_observed")
        if (deletionField(saved)?.holdClass != null) throw ReturnRefused("deletion_active")
        val mode = saved.optString("mode")
        if (mode !in ReturnBarrier.MODES) {
            throw ReturnRefused(if (mode == "revoked") "device_revoked" else "not_connected")
        }
        val installation = saved.optJSONObject("installation") ?: throw ReturnRefused("not_connected")
        if (!keys.exists || installation.optString("installationId") != keys.id) {
            throw ReturnRefused("installation_key")
        }
        // The caller's current context must still equal the shown one, and its mode must match the
        // saved mode, so a context that changed between display and confirmation is refused.
        if (current() != shown || shown.mode != mode) throw ReturnRefused("context_changed")
        precheck()?.let { throw ReturnRefused(it) }
        // "returns" is stored as a string. It must pass ReturnFormat.int64, and a missing counter
        // counts as 0. For example, with no counter saved, newOrdinal is 1 and the new names come
        // from ReturnNames.db(1) and ReturnNames.files(1).
        val counter = (if (saved.has("returns")) {
            saved.optString("returns").takeIf(ReturnFormat::int64)
                ?: throw ReturnRefused("return_counter_unreadable")
        } else {
            "0"
        }).toLong()
        // addExact throws ArithmeticException instead of wrapping when the counter is already
        // Long.MAX_VALUE.
        val newOrdinal = Math.addExact(counter, 1L)
        // kept() is called only after every check has passed.
        val (keptLocations, keptDrafts) = kept()
        val identity = ReturnIdentity(
            userId = installation.getString("userId"),
            writer = installation.getString("writer"),
            installationId = installation.getString("installationId"),
            deviceId = installation.getString("deviceId"),
        )
        // A non-isolated return uses the current installation as its source and keeps the saved
        // mode.
        val barrier = ReturnBarrier(
            op = op,
            phase = "prepared",
            source = identity,
            origin = base,
            mode = mode,
            db = shown.db,
            files = shown.files,
            n = newOrdinal,
            newDb = ReturnNames.db(newOrdinal),
            newFiles = ReturnNames.files(newOrdinal),
            created = now().toString(),
            audience = audience,
            unsent = keptLocations,
            drafts = keptDrafts,
        )
        // The counter increment and the new barrier are written in a single store.
        saved.put("returns", newOrdinal.toString())
        saved.put("accountReturn", json(barrier.obj()))
        store(saved)
        barrier
    }
}

/** Begin a fresh-device return. */
internal fun DeviceLink.beginIsolatedReturn(
    shown: ReturnContext,
    op: String,
    audience: String,
    forceFresh: Boolean,
    current: () -> ReturnContext?,
    precheck: () -> String?,
    kept: () -> Pair<Long, Long>,
): Pair<ReturnBarrier, ReturnContext> {
    // The candidate is prepared outside barrierChange and lock, so every guard is re-run below
    // against a fresh read.
    val candidate = prepareReturnCandidate(shown, forceFresh)
    return barrierChange {
        synchronized(lock) {
            val saved = read() ?: throw ReturnRefused("not_connected")
            reconcileReturnKeyLocked(saved)
            if (returnField(saved) != null || returnOriginField(saved) != null) throw ReturnRefused("return_active")
            if (saved.has("replacement")) throw ReturnRefused("replace_active")
            if (saved.optString("writerObserved").isNotEmpty()) throw ReturnRefused("writer_observed")
            if (deletionField(saved)?.holdClass != null) throw ReturnRefused("deletion_active")
            val mode = saved.optString("mode")
            if (mode !in ReturnBarrier.MODES) {
                throw ReturnRefused(if (mode == "revoked") "device_revoked" else "not_connected")
            }
            val installation = saved.optJSONObject("installation") ?: throw ReturnRefused("not_connected")
            if (!keys.exists || installation.optString("installationId") != keys.id) {
                throw ReturnRefused("installation_key")
            }
            // The candidate's key must still exist; it could have been removed after
            // prepareReturnCandidate returned.
            if (!keys.supportsIsolation || !keys.has(candidate.identity.installationId)) {
                throw ReturnRefused("installation_key")
            }
            if (current() != shown || shown.mode != mode) throw ReturnRefused("context_changed")
            precheck()?.let { throw ReturnRefused(it) }
            val counter = (if (saved.has("returns")) {
                saved.optString("returns").takeIf(ReturnFormat::int64)
                    ?: throw ReturnRefused("return_counter_unreadable")
            } else {
                "0"
            }).toLong()
            val newOrdinal = Math.addExact(counter, 1L)
            val (keptLocations, keptDrafts) = kept()
            // The origin has to be captured before writeCandidateLocked, because that call
            // overwrites installation, mode, chosenAt and the tokens.
            val origin = captureOriginLocked(saved, shown.db, shown.files)
            writeCandidateLocked(saved, candidate)
            // The cached candidate is now the live identity, so its cache entry is dropped while
            // returnOrigin keeps the displaced identity.
            saved.remove("returnCandidate")
            saved.put("returnOrigin", json(origin.obj()))
            val barrier = ReturnBarrier(
                op = op,
                phase = "prepared",
                source = candidate.identity,
                origin = base,
                mode = "choose",
                db = shown.db,
                files = shown.files,
                n = newOrdinal,
                newDb = ReturnNames.db(newOrdinal),
                newFiles = ReturnNames.files(newOrdinal),
                created = now().toString(),
                audience = audience,
                unsent = keptLocations,
                drafts = keptDrafts,
            )
            saved.put("returns", newOrdinal.toString())
            saved.put("accountReturn", json(barrier.obj()))
            store(saved)
            // The candidate key is selected only after the profile has been stored.
            keys.select(candidate.identity.installationId)
            // The returned context describes the candidate identity in mode "choose" but keeps the
            // shown origin, db, files and scope.
            barrier to ReturnContext(
                mode = "choose",
                owner = candidate.identity.userId,
                writer = candidate.identity.writer,
                installationId = candidate.identity.installationId,
                deviceId = candidate.identity.deviceId,
                origin = shown.origin,
                db = shown.db,
                files = shown.files,
                scope = shown.scope,
            )
        }
    }
}

/** Guarded barrier write. */
private fun DeviceLink.advanceWrite(
    op: String,
    next: (ReturnBarrier) -> ReturnBarrier,
    forceFresh: Boolean,
): ReturnBarrier? = synchronized(lock) {
    // The caller chooses the path with forceFresh: when it is false, a phase change is not written
    // here and null is returned instead.
    val saved = read() ?: throw ReturnRefused("not_connected")
    val barrier = returnField(saved) ?: throw ReturnRefused("return_barrier_missing")
    if (barrier.op != op) throw ReturnRefused("return_record_mismatch")
    val replacement = next(barrier)
    // Every proposed replacement must pass ReturnRules.transition before anything is decided or
    // stored.
    ReturnRules.transition(barrier, replacement)?.let { throw ReturnRefused(it) }
    when {
        // For example, a move from phase "prepared" to "sent" returns null on the first pass, and
        // advanceReturn then repeats the write with forceFresh true. An unchanged barrier is
        // returned without a store.
        !forceFresh && barrier.phase != replacement.phase -> null
        replacement == barrier -> replacement
        else -> {
            saved.put("accountReturn", json(replacement.obj()))
            store(saved)
            replacement
        }
    }
}

/** Write an advanced return phase. */
internal fun DeviceLink.advanceReturn(
    op: String,
    next: (ReturnBarrier) -> ReturnBarrier,
): ReturnBarrier {
    // Edits that keep the phase are written inside cutover. A phase change falls through to
    // barrierChange, where advanceWrite with forceFresh true never returns null, so the !! holds.
    cutover { advanceWrite(op, next, false) }?.let { return it }
    return barrierChange { advanceWrite(op, next, true)!! }
}

/** Leave a return hold. */
private fun DeviceLink.releaseBarrierLocked(
    saved: JSONObject,
    keepCandidate: Boolean,
    revoked: Boolean,
    reason: String?,
) {
    // The barrier is removed in every case. Without a saved origin this is a non-isolated return,
    // and the only extra step is an optional revocation.
    val origin = returnOriginField(saved)
    saved.remove("accountReturn")
    if (origin == null) {
        if (revoked) revokedLocked(saved, reason)
        store(saved)
        return
    }
    // The live installation is still the candidate's at this point, so it is captured as the
    // cached candidate before restoreOriginLocked overwrites it. A revoked release, or a call
    // without keepCandidate, drops the cache instead.
    if (keepCandidate && !revoked) {
        captureCandidateLocked(saved)?.let { candidate ->
            saved.put("returnCandidateKey", candidate.identity.installationId)
            saved.put("returnCandidate", json(candidate.obj()))
        }
    } else {
        saved.remove("returnCandidate")
        saved.remove("returnCandidateKey")
    }
    restoreOriginLocked(saved, origin)
    saved.remove("returnOrigin")
    store(saved)
    // The origin key is selected after the store, and only when isolation is supported and that
    // key still exists.
    if (keys.supportsIsolation && keys.has(origin.identity.installationId)) {
        keys.select(origin.identity.installationId)
    }
}

internal fun DeviceLink.releaseReturn(op: String, proof: String, dropCandidate: Boolean = false) = barrierChange {
    synchronized(lock) {
        val saved = read() ?: throw ReturnRefused("not_connected")
        reconcileReturnKeyLocked(saved)
        // ReturnRules.release checks the barrier against op and proof; a null barrier is passed
        // through for it to judge.
        ReturnRules.release(returnField(saved), op, proof)?.let { throw ReturnRefused(it) }
        releaseBarrierLocked(saved, !dropCandidate, revoked = false, reason = null)
    }
}

/** Adopt the fresh record. */
private fun DeviceLink.adoptLocked(
    saved: JSONObject,
    b: ReturnBarrier,
    d: ReturnDescriptor,
    keepTokens: Boolean,
): ReturnBarrier {
    // The rules check receives the selected key id, or null when no key exists.
    reconcileReturnKeyLocked(saved)
    ReturnRules.adopt(b, d, if (keys.exists) keys.id else null)?.let { throw ReturnRefused(it) }
    val origin = returnOriginField(saved)
    val target = d.target!!
    // The installation is edited in place, so installationId and deviceId keep their current
    // values while user, writer and phoneDeviceId take the target's.
    val installation = saved.getJSONObject("installation")
    installation.put("userId", target.userId)
    installation.put("writer", target.writer)
    installation.put("phoneDeviceId", d.deviceId)
    // A descriptor session supplies all four token values from proof.raw, and the cast fails if
    // any of them is not a string. Without a session, keepTokens decides whether the existing
    // tokens stay or are removed.
    d.session?.let { proof -> for (key in SESSION_TOKEN_KEYS) saved.put(key, proof.raw[key] as String) }
        ?: run { if (!keepTokens) SESSION_TOKEN_KEYS.forEach(saved::remove) }
    saved.remove("writerObserved")
    // For an isolated return, the displaced origin is archived. Any earlier archive entry with the
    // same installationId and db is replaced, so adopting twice does not duplicate it. The origin
    // and candidate records are then cleared.
    if (origin != null) {
        val archived = archivedProfilesField(saved).filterNot {
            it.identity.installationId == origin.identity.installationId && it.db == origin.db
        } + ArchivedProfile(
            identity = origin.identity,
            mode = origin.mode,
            db = origin.db,
            files = origin.files,
            unsent = b.unsent,
            drafts = b.drafts,
            archivedAt = d.returnedAt!!,
        )
        saved.put("archivedProfiles", JSONArray(archived.map { json(it.obj()) }))
        saved.remove("returnOrigin")
        saved.remove("returnCandidate")
        saved.remove("returnCandidateKey")
    }
    // Committing records the proof and clears post, the observed identity and note; the rules check
    // must accept this transition before anything is stored.
    val committed = b.copy(phase = "committed", post = null, committed = d.proof(), observed = null, note = null)
    ReturnRules.transition(b, committed)?.let { throw ReturnRefused(it) }
    saved.put("accountReturn", json(committed.obj()))
    // The collection starts as "seeding" for the new database, and activateReturn later requires
    // it to match before marking it "seeded".
    saved.put(
        "returnCollection",
        json(
            ReturnCollection(
                op = b.op,
                owner = target.userId,
                installationId = b.source.installationId,
                db = b.newDb,
                returnedAt = d.returnedAt!!,
                status = "seeding",
                created = now().toString(),
            ).obj(),
        ),
    )
    store(saved)
    return committed
}

/** Mark the profile revoked. */
private fun revokedLocked(saved: JSONObject, reason: String?) {
    // Only the access and refresh tokens are removed, which leaves the expiry keys. tokensOf then
    // returns null, because not all four keys remain.
    saved.remove("accessToken")
    saved.remove("refreshToken")
    // Only these two reasons are recorded; any other reason leaves an existing revokedReason
    // untouched. Mode "revoked" makes later prepare and begin calls refuse with "device_revoked".
    if (reason == "account_returned" || reason == "account_deleted") saved.put("revokedReason", reason)
    saved.put("mode", "revoked")
}

/**
 * With no saved profile, the answer is ignored without consulting ReturnAnswers. Otherwise
 * ReturnAnswers.post turns it into a decision, and applyReturn applies it and reports a status
 * string.
 */
internal fun DeviceLink.settlePost(op: String, answer: RawAnswer?, failure: String?): String = barrierChange {
    synchronized(lock) {
        val saved = read() ?: return@synchronized "ignored"
        reconcileReturnKeyLocked(saved)
        val barrier = returnField(saved)
        applyReturn(
            saved,
            barrier,
            ReturnAnswers.post(barrier, op, answer, failure, if (keys.exists) keys.id else null),
        )
    }
}

internal fun DeviceLink.settleObservation(
    op: String,
    route: String,
    answer: RawAnswer?,
    failure: String?,
): String = barrierChange {
    synchronized(lock) {
        val saved = read() ?: return@synchronized "ignored"
        reconcileReturnKeyLocked(saved)
        val barrier = returnField(saved)
        applyReturn(
            saved,
            barrier,
            ReturnAnswers.observation(barrier, op, route, answer, failure, if (keys.exists) keys.id else null),
        )
    }
}

/**
 * The transition is validated even for an unchanged barrier, but a store happens only when
 * something changed.
 */
private fun DeviceLink.applyWrite(barrier: ReturnBarrier?, saved: JSONObject, next: ReturnBarrier) {
    ReturnRules.transition(barrier!!, next)?.let { throw ReturnRefused(it) }
    if (next != barrier) {
        saved.put("accountReturn", json(next.obj()))
        store(saved)
    }
}

/** Applies one settlement decision to the saved profile. */
private fun DeviceLink.applyReturn(
    saved: JSONObject,
    b: ReturnBarrier?,
    d: ReturnDecision,
): String = when (d) {
    is ReturnDecision.Ignored -> "ignored"
    is ReturnDecision.Absent -> "absent"

    is ReturnDecision.Unknown -> {
        // Every branch below needs a barrier; a null b throws NullPointerException here.
        val barrier = b!!
        // Setting post to "unknown" is what reopens the "get" and "delete" routes in callAllowed.
        applyWrite(barrier, saved, barrier.copy(post = "unknown", note = d.note))
        "unknown:${d.note}"
    }

    is ReturnDecision.Note -> {
        val barrier = b!!
        applyWrite(barrier, saved, barrier.copy(note = d.note))
        "kept:${d.note}"
    }

    is ReturnDecision.Revoked -> {
        // This branch writes the revoked profile and the noted barrier directly in one store,
        // without going through applyWrite.
        revokedLocked(saved, d.reason)
        val barrier = b!!
        saved.put("accountReturn", json(barrier.copy(note = d.note).obj()))
        store(saved)
        "kept:${d.note}"
    }

    is ReturnDecision.Adopt -> {
        val barrier = b!!
        adoptLocked(saved, barrier, d.d, d.keepTokens)
        "committed"
    }

    is ReturnDecision.Release -> {
        val barrier = b!!
        // The release is checked against the barrier's own op, and the candidate is kept unless
        // the decision marks the release as revoked.
        ReturnRules.release(barrier, barrier.op, d.proof)?.let { throw ReturnRefused(it) }
        releaseBarrierLocked(saved, keepCandidate = true, revoked = d.revoked, reason = d.reason)
        d.outcome
    }
}

/** Open one return request. */
internal fun DeviceLink.returnCall(op: String, route: String, body: ByteArray?): RawAnswer {
    // An unknown route is refused before any request is built.
    val (method, path) = when (route) {
        "challenge" -> "POST" to "/v1/account/google/challenge"
        "post" -> "POST" to "/v1/account/return"
        "get" -> "GET" to "/v1/account/return/$op"
        "delete" -> "DELETE" to "/v1/account/return/$op"
        else -> throw ReturnRefused("return_route")
    }
    // The first attempt sends no previous token. The token it used is kept so that a retry can
    // pass it back to tokenLocked.
    val (call, used) = attempt(route, method, path, body, op, null)
    val answer = call.answer()
    // A 401 is retried once for every route except "post". For example, a 401 on "get" leads to a
    // second attempt, while a 401 on "post" is returned as it is.
    return if (answer.status == 401 && route != "post") {
        attempt(route, method, path, body, op, used).first.answer()
    } else {
        answer
    }
}

/**
 * Returns a refusal reason, or null when the route is open. It is called under lock from attempt.
 */
private fun DeviceLink.callAllowed(op: String, route: String): String? {
    val saved = read()
    reconcileReturnKeyLocked(saved)
    val barrier = returnField(saved) ?: return "return_barrier_missing"
    if (barrier.op != op) return "return_record_mismatch"
    // "challenge" is open only while the phase is "prepared", "post" only while it is "sent" with
    // post "handed", and "get" and "delete" only while it is "sent" with post "unknown".
    val allowed = when (route) {
        "challenge" -> barrier.phase == "prepared"
        "post" -> barrier.phase == "sent" && barrier.post == "handed"
        else -> barrier.phase == "sent" && barrier.post == "unknown"
    }
    if (!allowed) return "return_route_closed"
    val installation = saved?.optJSONObject("installation") ?: return "identity"
    // The selected key, the saved installationId and the saved deviceId must all match the
    // barrier's source identity.
    if (!keys.exists || keys.id != barrier.source.installationId ||
        installation.optString("installationId") != barrier.source.installationId ||
        installation.optString("deviceId") != barrier.source.deviceId
    ) {
        return "identity"
    }
    return null
}

private fun DeviceLink.attempt(
    route: String,
    method: String,
    path: String,
    body: ByteArray?,
    op: String,
    token: String?,
): Pair<RawCall, String> {
    // The gate is checked twice under lock: once before the token is taken, and again after the
    // inLease hook. A context that changes during the hook is therefore caught before sending. The
    // request itself is sent outside lock.
    beforeLease?.invoke("return:$route")
    return leased {
        val used = synchronized(lock) {
            admit("return")
            callAllowed(op, route)?.let { throw DispatchContextChanged(it) }
            tokenLocked("return", token)
        }
        inLease?.invoke("return:$route")
        synchronized(lock) {
            admit("return")
            callAllowed(op, route)?.let { throw DispatchContextChanged(it) }
        }
        net.sendRaw(method, path, body, used) to used
    }
}

internal fun DeviceLink.identityCall(
    owner: String,
    installation: String,
    method: String,
    path: String,
    body: ByteArray?,
): RawAnswer {
    // The token used by the first dispatch is captured so that the single retry after a 401 can
    // hand it back to dispatchForUnder.
    var token: String? = null
    val first = dispatchForUnder("identity", owner, installation, null) {
        token = it
        net.sendRaw(method, path, body, it)
    } as RawCall
    val answer = first.answer()
    if (answer.status != 401) return answer
    return (
        dispatchForUnder("identity", owner, installation, token) { net.sendRaw(method, path, body, it) }
            as RawCall
        ).answer()
}

/**
 * Sends a GET with no body and no token.
 */
internal fun DeviceLink.publicCall(path: String): RawAnswer = net.sendRaw("GET", path, null, null).answer()

/** Activate the prepared return. */
internal fun DeviceLink.activateReturn(
    op: String,
    opened: String,
    pointer: ReplicaPointer,
    empty: Boolean,
): ReturnReceipt = barrierChange {
    synchronized(lock) {
        val saved = read() ?: throw ReturnRefused("not_connected")
        reconcileReturnKeyLocked(saved)
        val barrier = returnField(saved)
        // ReturnRules.activate validates the barrier, op, opened value and the pointer's db before
        // anything else is read.
        ReturnRules.activate(barrier, op, opened, pointer.db)?.let { throw ReturnRefused(it) }
        val descriptor = barrier!!.descriptor ?: throw ReturnRefused("return_phase")
        val target = descriptor.target!!
        val previous = activationOf(saved)
        // The pointer must be exactly the next activation. For example, if the previous seq is 4,
        // then pointer.seq must be 5, and 5 is what the receipt and the activation record carry.
        // Its files, owner and generation must also match the barrier and target.
        if (pointer.seq != previous.seq + 1 || pointer.files != barrier.newFiles ||
            pointer.owner != target.userId || pointer.generation != target.generation
        ) {
            throw ReturnRefused("return_pointer")
        }
        val installation = saved.optJSONObject("installation") ?: throw ReturnRefused("return_record_mismatch")
        // The installation must already carry the target's user and writer, as set by adoptLocked.
        if (installation.optString("userId") != target.userId ||
            installation.optString("writer") != target.writer
        ) {
            throw ReturnRefused("return_record_mismatch")
        }
        // The seed written by adoptLocked must still describe this op, the new database, the owner
        // and the return time.
        val seed = returnCollectionField(saved) ?: throw ReturnRefused("return_seed_missing")
        if (seed.op != op || seed.db != barrier.newDb || seed.owner != target.userId ||
            seed.returnedAt != descriptor.returnedAt
        ) {
            throw ReturnRefused("return_seed_mismatch")
        }
        val receipt = ReturnReceipt(
            op = op,
            seq = previous.seq + 1,
            returnedAt = descriptor.returnedAt!!,
            activatedAt = now().toString(),
            db = barrier.newDb,
            files = barrier.newFiles,
            oldDb = barrier.db,
            owner = target.userId,
            empty = empty,
            unsent = barrier.unsent,
            drafts = barrier.drafts,
        )
        // The barrier removal, the new activation, the receipt, the seeded collection and the mode
        // change all reach storage in one store.
        saved.remove("accountReturn")
        saved.put(
            "activation",
            json(
                ActivationRecord(
                    seq = previous.seq + 1,
                    kind = "return",
                    id = op,
                    db = barrier.newDb,
                    files = barrier.newFiles,
                    generation = target.generation,
                    owner = target.userId,
                ).obj(),
            ),
        )
        saved.put("lastReturn", json(receipt.obj()))
        saved.put("returnCollection", json(seed.copy(status = "seeded").obj()))
        // An empty return leaves the profile in "choose" without chosenAt; otherwise the mode
        // becomes "restore" with chosenAt set to the current epoch milliseconds.
        if (empty) {
            saved.put("mode", "choose")
            saved.remove("chosenAt")
        } else {
            saved.put("mode", "restore").put("chosenAt", now().toEpochMilli())
        }
        store(saved)
        receipt
    }
}

/**
 * Only an unhidden receipt for the same op is rewritten. A missing profile, another op's receipt,
 * or one already hidden leaves storage untouched.
 */
internal fun DeviceLink.hideReturnReceipt(op: String) = synchronized(lock) {
    val saved = read() ?: return@synchronized
    val receipt = ReturnReceipt.of(obj(saved.optJSONObject("lastReturn")))
    if (receipt != null && receipt.op == op && !receipt.hidden) {
        saved.put("lastReturn", json(receipt.copy(hidden = true).obj()))
        store(saved)
    }
}
