/*
 * Keeps one saved link record (mode, session tokens, installation identity, and the replacement,
 * return and deletion records) and funnels every change to it through locked read-modify-store
 * steps. Writers nest their locks in a fixed order: the mode lock, then the replacement hold, then
 * the dispatch write side, then `lock`, with `fileLock` taken innermost by `read` and `store`.
 * Token requests and dispatches run on the dispatch read side, so a barrier or deletion change
 * waits for sends already in flight and blocks new ones. Tokens come from the saved session, then
 * a refresh call, then a signed challenge, and `accept` checks and merges each new session into
 * the previous record.
 */
package app.ralrevel.preview

import android.content.Context
import android.os.Build
import java.time.Instant
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReadWriteLock
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

/// The client side of the /v1 contract. The saved link record (mode, session
/// tokens, installation identity and the replacement, return and deletion
/// barriers) lives in one protected file; every token, dispatch and lifecycle
/// change goes through this class.
class DeviceLink(
    context: Context,
    internal val base: String = "https://backend.notebook-sync.example/",
    internal val now: () -> Instant = { Instant.now() },
    name: String = "preview-device-link",
    keys: InstallationIdentity? = null,
    storage: LinkStorage? = null,
    net: LinkHttp? = null,
) : Authorizer, IdentityTokens {

    // When no collaborator is passed in, a default is built from the context, the name or the base
    // URL.
    internal val keys: InstallationIdentity = keys ?: InstallationKeys(context)
    private val file: LinkStorage = storage ?: ProtectedFile(context, name)
    internal val net: LinkHttp = net ?: UrlLinkHttp(base)
    // Guards each read-check-store sequence on the record; callers take it outside `read` and
    // `store`, so `fileLock` is always the inner lock.
    internal val lock = Any()

    /// Guards reads and writes of the saved file itself.
    private val fileLock = Any()

    /// Leased dispatches take the read side; a cutover takes the write side.
    private val dispatch = ReentrantReadWriteLock()

    /// Bumped after every successful store.
    val changes: MutableStateFlow<Long> = MutableStateFlow(0L)

    // When null, `modeChange` runs its block with no mode exclusion and without draining source
    // reads.
    var modeLock: ReadWriteLock? = null
    // Consulted by `choose` when leaving "restore"; a null hook counts as no restore running.
    var restoreActive: (() -> Boolean)? = null
    // Refreshed after every store, invalidated when the storage itself is unreadable, asked by
    // `admit` whether a purpose may dispatch, and used by `barrierChange` for exclusive sections.
    @Volatile var hold: ReplaceHold? = null
    @Volatile internal var sourceReads: SourceReads? = null

    // Optional hooks: `beforeLease` runs before the dispatch read side is taken, and `inLease`
    // runs inside the lease after the token is fetched but before the final admission check.
    @Volatile internal var beforeLease: ((String) -> Unit)? = null
    @Volatile internal var inLease: ((String) -> Unit)? = null

    /// Runs a mode change under the write side of the mode lock, with source
    /// reads drained for its duration and reopened afterwards.
    private fun <T> modeChange(block: () -> T): T {
        // Without a mode lock the block runs directly, so source reads are not drained either.
        val write = modeLock?.writeLock() ?: return block()
        write.lock()
        try {
            val reads = sourceReads
            // Draining happens after the write side is held. The inner finally reopens reads even
            // when the block throws, and it does so before the mode lock is released.
            reads?.drain()
            try {
                return block()
            } finally {
                reads?.reopen()
            }
        } finally {
            write.unlock()
        }
    }

    // Fixes the lock order for barrier edits: mode write lock, then the hold's exclusive section
    // if a hold is set, then the dispatch write side. The block then takes `lock` itself.
    internal fun <T> barrierChange(block: () -> T): T = modeChange {
        val held = hold
        if (held == null) cutover(block) else held.exclusive { cutover(block) }
    }

    // Many leases may run at once, and each waits while a cutover holds the write side. The read
    // side cannot be upgraded, so a cutover started from inside a lease on the same thread cannot
    // get the write side.
    internal fun <T> leased(block: () -> T): T {
        val read = dispatch.readLock()
        read.lock()
        try {
            return block()
        } finally {
            read.unlock()
        }
    }

    internal fun <T> cutover(block: () -> T): T {
        val write = dispatch.writeLock()
        // Waits at most 30 seconds for running leases to end. On timeout it throws `dispatch_busy`
        // and the block never runs.
        if (!write.tryLock(30L, TimeUnit.SECONDS)) throw BackupFault("dispatch_busy", true)
        try {
            return block()
        } finally {
            write.unlock()
        }
    }

    // The counter and hold move only after `save` returns. A save that throws leaves both
    // untouched.
    internal fun store(value: JSONObject) {
        synchronized(fileLock) { file.save(value) }
        changes.value++
        hold?.refresh()
    }

    // A load failure that means the storage itself cannot be trusted
    // invalidates the replacement hold before it is rethrown.
    internal fun read(): JSONObject? = synchronized(fileLock) {
        // A missing record comes back as null. On a load error, whatever `LinkUnreadable.of`
        // returns is thrown, and the hold is invalidated when that result is a `LinkUnreadable`.
        try { file.load() } catch (e: Exception) {
            val unreadable = LinkUnreadable.of(e)
            if (unreadable is LinkUnreadable) hold?.invalidate()
            throw unreadable
        }
    }

    // A missing record reads as mode "none", but a load error still propagates.
    fun saved(): JSONObject = read() ?: JSONObject().put("mode", "none")
    // Every getter below re-reads the file, so two getter calls may see different records if a
    // store lands in between.
    val mode: String get() = saved().getString("mode")
    // "revoked" and "none" are not connected modes.
    val connected: Boolean get() = mode in setOf("choose", "new", "restore")

    /// The server's installation object.
    val identity: JSONObject? get() = saved().optJSONObject("installation")

    /// The installation's writer, or null until a connect has recorded it.
    val writer: String? get() = identity?.optString("writer")?.takeIf { it.isNotEmpty() }

    /// The owning account, or null when none is recorded.
    val owner: String? get() = identity?.optString("userId")?.takeIf { it.isNotEmpty() }

    /// A writer the server named that differs from the one held locally.
    val writerObserved: String? get() = saved().optString("writerObserved").takeIf { it.isNotEmpty() }

    /// The locally admitted replacement barrier, or null when none is active.
    fun replacement(): ReplaceBarrier? =
        ReplaceBarrier.of(obj(read()?.optJSONObject("replacement")))

    /// The locally admitted activation receipt.
    fun lastReplacement(): ReplaceReceipt? =
        ReplaceReceipt.of(obj(read()?.optJSONObject("lastReplacement")))

    /// Strict read: a present but undecodable receipt fails.
    fun receiptStrict(): ReplaceReceipt? =
        (read() ?: return null).let {
            // An absent key gives null. A key whose value does not decode to a receipt throws
            // `receipt_unreadable` instead of being treated as absent.
            if (!it.has("lastReplacement")) null
            else ReplaceReceipt.of(obj(it.optJSONObject("lastReplacement")))
                ?: throw BackupFault("receipt_unreadable")
        }

    /// One read for every screen. Any failure yields the unreadable view.
    fun view(): LinkView = try {
        // Reconciles the return key under `lock` when a record exists and the keys support
        // isolation and are present.
        val saved = read()
        if (saved != null && keys.supportsIsolation && keys.exists) {
            synchronized(lock) { reconcileReturnKeyLocked(read()) }
        }
        val accountReturn = returnField(saved)
        val origin = returnOriginField(saved)
        // Decoded only so that an unreadable field makes the view unreadable.
        returnCandidateField(saved)
        returnCandidateKeyField(saved)
        archivedProfilesField(saved)
        // A return origin is consistent only with a return whose phase is in
        // `ReturnBarrier.REQUESTING`. For example, an origin with no `accountReturn` throws here,
        // and the catch turns that into the unreadable view.
        if (origin != null && (accountReturn == null || !ReturnBarrier.REQUESTING.contains(accountReturn.phase)))
            throw BackupFault("return_unreadable")
        LinkView(
            true,
            ReplaceBarrier.of(obj(saved?.optJSONObject("replacement"))),
            saved?.optString("writerObserved")?.takeIf { it.isNotEmpty() },
            deletionField(saved)?.holdClass,
            accountReturn,
        )
    } catch (e: Exception) {
        // Every exception, including a failed reconcile or a decode fault, ends in `UNREADABLE`
        // rather than propagating to the screen.
        LinkView.UNREADABLE
    }

    // Serialises the object to UTF-8 and decodes it with `parseJson`, so typed records are built
    // from the same parser used for backup text. Null in gives null out.
    internal fun obj(o: JSONObject?): Any? =
        if (o != null) parseJson(o.toString().toByteArray(Charsets.UTF_8)) else null

    // The inverse of `obj`: the map is written with `backupJsonText` and parsed back into a
    // `JSONObject`.
    internal fun json(o: Map<String, Any?>): JSONObject =
        JSONObject(String(backupJsonText(o), Charsets.UTF_8))

    // `getString` throws when any of the five fields is missing.
    internal fun identityOf(o: JSONObject) = LinkIdentity(
        o.getString("installationId"), o.getString("deviceId"),
        o.getString("kind"), o.getString("userId"), o.getString("writer"),
    )

    /// Persist the prepare barrier of a replacement.
    fun beginReplacement(
        id: String, expectedWriter: String, generation: Long,
        oldDb: String, oldFiles: String,
    ): ReplaceBarrier = barrierChange {
        synchronized(lock) {
            // The checks run in a fixed order, and the first one that fails names the fault.
            val saved = read() ?: throw BackupFault("not_connected")
            val mode = saved.getString("mode")
            // "choose" is refused as `mode_not_chosen`; a replacement needs a chosen "new" or
            // "restore" mode.
            val movable = mode in setOf("new", "restore")
            if (!movable) throw BackupFault("mode_not_chosen")
            if (saved.has("replacement")) throw BackupFault("replace_active")
            if (saved.has("accountReturn")) throw BackupFault("return_active")
            // An unreadable collection refuses too: an unknown position is
            // not "nothing to lose".
            val snapshot = try {
                returnCollectionField(saved)
            } catch (fault: BackupFault) {
                throw BackupFault("return_seed_unreadable")
            }
            // The return collection must count as settled against the old database before the
            // device may be replaced.
            if (!ReturnCollectionRules.settled(snapshot, oldDb))
                throw BackupFault("return_seeding")
            val observed = saved.optString("writerObserved")
            if (observed.isNotEmpty()) throw BackupFault("writer_observed")
            if (deletionField(saved)?.holdClass != null)
                throw BackupFault("deletion_active")
            // `this.writer` re-reads the record through the getter. Since this runs under `lock`,
            // no other locked mutator can change the writer in between.
            if (this.writer != expectedWriter) throw BackupFault("context_changed")
            // The start time is kept as epoch seconds plus nanoseconds, so no precision is lost.
            val started = now()
            val barrier = ReplaceBarrier(
                id, "prepare", ReplaceMoment(started.epochSecond, started.nano),
                expectedWriter, generation, oldDb, oldFiles, base, mode,
            )
            // `put` mutates the loaded object, and that object is stored whole, so fields that
            // were not touched are written back unchanged.
            store(saved.put("replacement", json(barrier.obj())))
            barrier
        }
    }

    /// Persist adapter progress after LinkRules accepts the phase move.
    fun advanceReplacement(id: String, next: (ReplaceBarrier) -> ReplaceBarrier): ReplaceBarrier = synchronized(lock) {
        // Runs under `lock` only, without the barrier, so phase moves can happen while leased
        // dispatches are in flight.
        val saved = read() ?: throw BackupFault("not_connected")
        val current = ReplaceBarrier.of(obj(saved.optJSONObject("replacement")))
            ?: throw BackupFault("replace_barrier_missing")
        if (current.id != id) throw BackupFault("replace_record_mismatch")
        val candidate = next(current)
        // `LinkRules.transition` returns a fault code to refuse the move, or null to accept it.
        LinkRules.transition(current, candidate)?.let { throw BackupFault(it) }
        // A candidate equal to the current barrier is not stored, so neither `changes` nor the
        // hold moves.
        if (candidate != current) store(saved.put("replacement", json(candidate.obj())))
        candidate
    }

    /// Release a barrier when LinkRules accepts the proof for this id.
    fun releaseReplacement(id: String, proof: String) = barrierChange { synchronized(lock) {
        val saved = read() ?: throw BackupFault("not_connected")
        val barrier = ReplaceBarrier.of(obj(saved.optJSONObject("replacement")))
        // A missing barrier is still handed to `LinkRules.release`, which decides the fault.
        LinkRules.release(barrier, id, proof)?.let { throw BackupFault(it) }
        saved.remove("replacement")
        // Releasing also forgets any writer the server named during the replacement.
        saved.remove("writerObserved")
        store(saved)
    } }

    /// The commit point: the installation takes the new writer and the
    /// barrier moves to "committed".
    fun adoptWriter(id: String, e0: String, e1: String, proof: ReplaceDescriptor) = synchronized(lock) {
        val saved = read() ?: throw BackupFault("not_connected")
        val installation = saved.optJSONObject("installation")
            ?: throw BackupFault("not_connected")
        val barrier = ReplaceBarrier.of(obj(saved.optJSONObject("replacement")))
        // `LinkRules.adopt` receives the saved identity and any observed writer, and it refuses
        // with a code or accepts with null.
        LinkRules.adopt(
            barrier, id, e0, e1, identityOf(installation),
            saved.optString("writerObserved").takeIf { it.isNotEmpty() }, proof,
        )?.let { throw BackupFault(it) }
        // `installation` is a child of `saved`, so the new writer goes out in the same single
        // store as the committed barrier.
        installation.put("writer", e1)
        saved.remove("writerObserved")
        // The `!!` assumes that an accepted adopt implies a barrier is present.
        store(saved.put("replacement", json(barrier!!.copy(phase = "committed").obj())))
    }

    /// Clears the barrier and records the next activation and the receipt.
    /// A given pointer sequence must be the successor of the current activation.
    fun activateReplacement(
        id: String, pointerDb: String?, receipt: ReplaceReceipt,
        pointerSeq: Long? = null,
    ) = barrierChange { synchronized(lock) {
        val saved = read() ?: throw BackupFault("not_connected")
        LinkRules.activate(ReplaceBarrier.of(obj(saved.optJSONObject("replacement"))), id, pointerDb)
            ?.let { throw BackupFault(it) }
        if (receipt.id != id) throw BackupFault("replace_record_mismatch")
        // The pointer must be the direct successor. For example, with a current seq of 4, only a
        // `pointerSeq` of 5 (or none) passes, and the new activation is written with seq 5.
        val activation = activationOf(saved)
        if (pointerSeq != null && pointerSeq != activation.seq + 1L)
            throw BackupFault("replace_pointer")
        // The owner is read before the barrier is removed, and an empty `userId` is recorded as
        // null.
        val userId = saved.optJSONObject("installation")
            ?.optString("userId")?.takeIf { it.isNotEmpty() }
        saved.remove("replacement")
        saved.put("activation", json(ActivationRecord(
            activation.seq + 1L, "replacement",
            id, receipt.db, receipt.files, receipt.generation,
            userId,
        ).obj()))
        // The barrier removal, the new activation and the receipt are all written in one store.
        store(saved.put("lastReplacement", json(receipt.obj())))
    } }

    /// A present but undecodable deletion record fails.
    internal fun deletionField(saved: JSONObject?): DeletionRecord? {
        if (saved == null || !saved.has("accountDeletion")) return null
        // A key holding a non-object value throws, just as an undecodable object does.
        val raw = saved.optJSONObject("accountDeletion") ?: throw BackupFault("deletion_unreadable")
        return DeletionRecord.of(obj(raw)) ?: throw BackupFault("deletion_unreadable")
    }

    fun deletion(): DeletionRecord? = deletionField(read())

    internal fun contextOf(saved: JSONObject?, db: String): DeletionContext? {
        // Reconciliation runs before the null check, so it is invoked even when no record exists.
        reconcileReturnKeyLocked(saved)
        if (saved == null) return null
        val identity = saved.optJSONObject("installation") ?: return null
        val owner = identity.optString("userId")
        val binding = identity.optString("installationId")
        if (owner.isEmpty() || binding.isEmpty()) return null
        // Returns null unless the saved installation id matches the present local key. For
        // example, a record bound to one id with a key holding a different id gives no context.
        if (!keys.exists || binding != keys.id) return null
        return DeletionContext(owner, binding, base, db)
    }

    fun deletionContext(db: String): DeletionContext? = synchronized(lock) { contextOf(read(), db) }

    /// Begin and durably record a deletion. An existing record that is not
    /// cancelled is returned unchanged.
    fun beginDeletion(
        db: String,
        precheck: () -> String?,
        hydrated: () -> Boolean,
        make: (DeletionContext) -> DeletionRecord,
    ): DeletionRecord = barrierChange { synchronized(lock) {
        val saved = read() ?: throw DeletionRefused("not_connected")
        val existing = deletionField(saved)
        if (existing != null && existing.phase != "cancelled") return@synchronized existing
        // A cancelled record may be replaced by a new deletion, subject to the checks that follow.
        val clientMode = saved.getString("mode")
        if (clientMode !in setOf("choose", "new", "restore"))
            throw DeletionRefused("not_connected")
        if (saved.has("replacement")) throw DeletionRefused("replace_active")
        if (returnField(saved) != null) throw DeletionRefused("return_active")
        if (saved.optString("writerObserved").isNotEmpty())
            throw DeletionRefused("writer_observed")
        val context = contextOf(saved, db) ?: throw DeletionRefused("not_connected")
        // `precheck` returns a refusal code, or null to go on.
        precheck()?.let { throw DeletionRefused(it) }
        val record = make(context)
        // `make` must produce a fresh "prepared" record with no confirm sent, no cancel intent and
        // no admission, bound to this context.
        if (record.phase != "prepared" || record.confirmSent || record.cancelIntent ||
            record.admissionId != null || !DeletionRules.binds(record, context))
            throw DeletionRefused("deletion_record")
        // An unreadable collection counts as not settled.
        val fullVisibility = runCatching {
            ReturnCollectionRules.settled(returnCollectionField(saved), db)
        }.getOrDefault(false)
        // `hydrated` is not called in "choose" mode because of short-circuiting; `collect` is true
        // when the mode is "new" or "restore", hydration is reported and the collection is
        // settled.
        val persisted = record.copy(
            collect = clientMode in setOf("new", "restore") && hydrated() && fullVisibility,
        )
        store(saved.put("accountDeletion", json(persisted.obj())))
        persisted
    } }

    /// Apply one transition accepted by DeletionRules. A transition that
    /// changes the hold class is retried under the barrier.
    fun advanceDeletion(
        op: String,
        db: String,
        next: (DeletionRecord) -> DeletionRecord,
    ): DeletionRecord? = cutover {
        // The first attempt takes just the dispatch write side. If the edit would change the hold
        // class, it returns null without storing, and the elvis redoes it under the full barrier.
        // In that case `next` runs twice, so it must give the same result both times. The
        // non-quiet path always returns the edited record, which is what the `!!` relies on.
        synchronized(lock) { writeDeletion(op, db, next, quiet = true) }
    } ?: barrierChange { synchronized(lock) { writeDeletion(op, db, next, false)!! } }

    private fun writeDeletion(
        op: String,
        db: String,
        next: (DeletionRecord) -> DeletionRecord,
        quiet: Boolean,
    ): DeletionRecord? {
        val saved = read() ?: throw DeletionRefused("not_connected")
        val current = deletionField(saved) ?: throw DeletionRefused("no_operation")
        // The stored operation must be the one the caller is advancing.
        if (current.op != op) throw DeletionRefused("operation_changed")
        val context = contextOf(saved, db)
        if (context == null || !DeletionRules.binds(current, context))
            throw DeletionRefused("context_changed")
        val edited = next(current)
        DeletionRules.transition(current, edited)?.let { throw DeletionRefused(it) }
        // In quiet mode a hold-class change is dropped here, and `advanceDeletion` retries it
        // under the barrier.
        if (quiet && current.holdClass != edited.holdClass) return null
        // An equal record is not stored, so `changes` and the hold stay put.
        if (edited != current)
            store(saved.put("accountDeletion", json(edited.obj())))
        return edited
    }

    private fun post(path: String, body: JSONObject, token: String?): JSONObject =
        http("POST", path, body, token)

    // The response is decoded by `response()` on whatever `net.send` returns.
    internal fun http(method: String, path: String, body: JSONObject?, token: String?): JSONObject =
        net.send(method, path, body, token).response()

    internal fun accept(session: JSONObject, old: JSONObject?) {
        val installation = session.getJSONObject("installation")
        // The server's installation must carry this device's key id, kind "android", a matching
        // phone and device id, and a non-null owner and writer. Otherwise `require` throws
        // `IllegalArgumentException`.
        require(installation.getString("installationId") == keys.id &&
            installation.getString("kind") == "android" &&
            installation.getString("phoneDeviceId") ==
                installation.getString("deviceId") &&
            !installation.isNull("userId") &&
            !installation.isNull("writer")) { "unexpected_identity" }
        // Both tokens must be exactly 64 lowercase hex characters.
        listOf("accessToken", "refreshToken").forEach { k ->
            require(session.getString(k).matches(Regex("[0-9a-f]{64}"))) { "invalid_session" }
        }
        // The session is parsed into a copy, so the caller's object is not modified.
        val json = JSONObject(session.toString()); val prev = old?.optString("mode")
        // The mode carries over; only a missing, empty or "none" previous mode becomes "choose".
        // For example, an old "restore" stays "restore", and an old "revoked" stays "revoked".
        json.put("mode", if (prev == null || prev == "none" || prev.isEmpty()) "choose" else prev)
        val acctIn = returnField(old)
        var claim: ReturnIdentity? = null
        val oldInstallation = old?.optJSONObject("installation")
        if (old != null && oldInstallation != null) {
            // ReturnRules decides first; only when it names no outcome does
            // the replacement rule decide.
            when (ReturnRules.accept(identityOf(oldInstallation), identityOf(installation),
                acctIn, base)) {
                "identity_changed" -> throw IllegalArgumentException("identity_changed")
                "observed" -> {
                    // The previous installation is kept as it was, and the server's identity is
                    // held as a claim on the account return.
                    json.put("installation", JSONObject(oldInstallation.toString()))
                    claim = ReturnRules.observedOf(identityOf(installation))
                }
                "same" -> {}
                else -> {
                    val repl = ReplaceBarrier.of(obj(old.optJSONObject("replacement")))
                    when (LinkRules.accept(identityOf(oldInstallation), identityOf(installation),
                        repl, base, old.optString("mode"))) {
                        "observed" -> {
                            // The local writer is kept, and the server's writer is recorded as
                            // observed.
                            json.getJSONObject("installation").put("writer",
                                oldInstallation.getString("writer"))
                            json.put("writerObserved", installation.getString("writer"))
                        }
                        "same" -> {}
                        else -> throw IllegalArgumentException("identity_changed")
                    }
                }
            }
        }
        // Lifecycle fields of the previous record carry over to the new session.
        if (old != null) old.optLong("chosenAt", 0L).takeIf { it > 0L }?.let {
            json.put("chosenAt", it) }
        if (old != null) old.optJSONObject("replacement")?.let { json.put("replacement", it) }
        if (old != null) old.optJSONObject("lastReplacement")?.let { json.put("lastReplacement", it) }
        if (old != null) old.opt("accountDeletion")?.let { json.put("accountDeletion", it) }
        ReturnLinkFields.CARRIED.forEach { name ->
            if (old != null) old.opt(name)?.let { json.put(name, it) }
        }
        // A claim exists only after the "observed" return outcome; the `!!` assumes `ReturnRules`
        // gives that outcome only when a return is present.
        if (claim != null)
            json.put("accountReturn",
                this.json(acctIn!!.copy(observed = claim).obj()))
        // Every check above runs before this single store, so a refused session writes nothing.
        store(json)
    }

    internal fun prove(enroll: Boolean, gate: () -> Unit = {}): JSONObject =
        proveFor(keys.id, enroll, gate)

    /// Challenge-response sign-in for an explicit installation id. The gate
    /// runs before the challenge and again before signing.
    internal fun proveFor(id: String, enroll: Boolean, gate: () -> Unit = {}): JSONObject {
        // The gate runs before any network call, so a refusal at this point sends nothing.
        gate()
        val identity = JSONObject().put("installationId", id).put("kind", "android")
        // The device name is `Build.MODEL` cut to 100 characters, with "Android" used when it is
        // null or blank.
        val challenge = post("/v1/auth/challenge", identity.put("name", (Build.MODEL ?: "Android").take(100).ifBlank { "Android" }).put("publicKey", keys.publicKeyOf(id)), null)
        val challengeId = challenge.getString("challengeId"); val message = challenge.getString("message")
        // The expected domain, UUID and length are checked before the key signs.
        require(UUID.fromString(challengeId).toString() == challengeId && message.length <= 256 &&
            message.startsWith("ralrevel-auth-v1\n$id\n$challengeId\n") &&
            Instant.parse(challenge.getString("expiresAt")).isAfter(now())) { "unexpected_challenge" }
        // The gate runs again after the challenge round trip, so an admission lost meanwhile stops
        // the signature.
        gate()
        val proof = keys.signWith(id, message)
        return post("/v1/auth/session", JSONObject().put("challengeId", challengeId).put("signature", proof).put("enroll", enroll), null)
    }

    /// Signs in when no session is saved. Refused for a revoked device, an
    /// active deletion hold or an account return.
    fun connect() = modeChange { leased { synchronized(lock) {
        // Lock order: mode lock, dispatch lease, then `lock`.
        val saved = read()
        if (saved?.getString("mode") == "revoked") error("device_revoked")
        if (deletionField(saved)?.holdClass != null) throw DeletionRefused("account_deletion")
        if (returnField(saved) != null) throw ReturnRefused("return_active")
        // A saved access token, even an expired one, leaves connect with nothing to do; renewal
        // belongs to `tokenLocked`.
        if (saved == null || !saved.has("accessToken")) {
            val enroll = EnrollRules.enroll(true, saved?.optString("mode", "none"))
            // A `device_revoked` answer stores the revoked mode with its reason, and the fault is
            // then rethrown.
            try { accept(prove(enroll), saved) } catch (e: HttpFault) { if (e.code == "device_revoked") markRevoked(e.reason); throw e }
        }
    } } }

    /// Moves "choose" to "new" or "restore", or "restore" to "new", under the
    /// mode lock.
    fun choose(next: String) = modeChange { synchronized(lock) {
        // A missing record fails with `IllegalStateException`.
        val raw = read() ?: error("Required value was null.")
        val current = raw.getString("mode")
        // The allowed moves are choose→new, choose→restore and restore→new. For example,
        // restore→restore or new→restore fails with `mode_locked`.
        require(next in setOf("new", "restore") && (current == "choose" || (current == "restore" && next == "new"))) { "mode_locked" }
        if (current == "restore") require(!(restoreActive?.invoke() ?: false)) { "restore_active" }
        require(!raw.has("replacement")) { "replace_active" }
        require(deletionField(raw)?.holdClass == null) { "deletion_active" }
        require(returnField(raw) == null) { "return_active" }
        // `chosenAt` is stored as epoch milliseconds.
        val saved = raw.put("mode", next).put("chosenAt", now().toEpochMilli())
        store(saved)
    } }

    // Starts from an empty record when none exists and drops both tokens, keeping all other
    // fields. Only the two account reasons are recorded. The callers shown hold `lock`.
    internal fun markRevoked(reason: String? = null) { val saved = read() ?: JSONObject(); saved.remove("accessToken"); saved.remove("refreshToken"); if (reason == "account_returned" || reason == "account_deleted") saved.put("revokedReason", reason); store(saved.put("mode", "revoked")) }

    internal fun admit(purpose: String) {
        // With no hold set, every purpose is admitted.
        val held = hold ?: return
        if (!held.admits(purpose)) throw ReplacementHold(held.reason() ?: "replacement_hold")
    }

    /// Like admit, but a return hold names its own block.
    internal fun readmit(purpose: String) {
        val held = hold ?: return
        if (held.admits(purpose)) return
        val reason = held.reason()
        // A reason starting with "return_" is replaced by the hold's named block when it has one.
        // Otherwise the reason itself is used, and failing that "replacement_hold".
        val named = if (reason != null && reason.startsWith("return_")) held.returnBlock() else null
        throw ReplacementHold(named ?: reason ?: "replacement_hold")
    }

    // The interface methods all run under the "ordinary" purpose.
    override fun token(rejected: String?): String = tokenUnder("ordinary", rejected)

    override fun <T> dispatch(rejected: String?, send: (String) -> T): T =
        dispatchUnder("ordinary", rejected, send)

    override fun <T> dispatchTicket(rejected: String?, send: (String, DispatchTicket?) -> T): T =
        dispatchTicketUnder("ordinary", rejected, send)

    override fun revoked(ticket: DispatchTicket, reason: String?) { revokedBy(ticket, reason) }

    // Lock order: lease first, then `lock`.
    fun tokenUnder(purpose: String, rejected: String?): String = leased { synchronized(lock) { tokenLocked(purpose, rejected) } }

    // Token and admission run inside one lease, so a cutover cannot land
    // between them.
    fun <T> dispatchUnder(purpose: String, rejected: String?, send: (String) -> T): T { beforeLease?.invoke(purpose); return leased { val raw = tokenUnder(purpose, rejected); inLease?.invoke(purpose); synchronized(lock) { admit(purpose) }; send(raw) } }

    // Admission is checked again after the token, because fetching the token may have released
    // `lock`. `send` runs outside `lock` but inside the lease, so a cutover waits for the send to
    // finish.
    fun <T> dispatchForUnder(purpose: String, owner: String, installation: String, rejected: String?, send: (String) -> T): T { beforeLease?.invoke(purpose); return leased { val raw = tokenForUnder(purpose, owner, installation, rejected); inLease?.invoke(purpose); synchronized(lock) { admit(purpose) }; send(raw) } }
    override fun <T> dispatchFor(owner: String, installation: String, rejected: String?, send: (String) -> T): T =
        dispatchForUnder("ordinary", owner, installation, rejected, send)
    // The ticket is read in the same locked step as the final admission, so it matches the record
    // that admitted the send.
    fun <T> dispatchTicketUnder(purpose: String, rejected: String?, send: (String, DispatchTicket?) -> T): T { beforeLease?.invoke(purpose); return leased { val raw = tokenUnder(purpose, rejected); inLease?.invoke(purpose); val all = synchronized(lock) { admit(purpose); ticketOf(read()) }; send(raw, all) } }

    private fun ticketOf(saved: JSONObject?): DispatchTicket? {
        // Values that are not strings or objects are treated as absent, and a ticket needs both a
        // non-empty owner and a non-empty id.
        val installation = saved?.opt("installation") as? JSONObject ?: return null
        val owner = installation.opt("userId") as? String
        val id = installation.opt("installationId") as? String
        return if (owner.isNullOrEmpty() || id.isNullOrEmpty()) null else DispatchTicket(owner, id)
    }

    /// An Authorizer whose every call runs under the given purpose.
    fun authorizer(purpose: String): Authorizer = object : Authorizer {
        // Every call is routed through the `Under` variants with the fixed purpose.
        override fun token(rejected: String?): String = tokenUnder(purpose, rejected)
        override fun <T> dispatch(rejected: String?, send: (String) -> T): T =
            dispatchUnder(purpose, rejected, send)
        override fun <T> dispatchTicket(rejected: String?, send: (String, DispatchTicket?) -> T): T =
            dispatchTicketUnder(purpose, rejected, send)
        override fun revoked(ticket: DispatchTicket, reason: String?) { revokedBy(ticket, reason) }
    }

    /// Marks the device revoked only when the ticket matches the saved
    /// identity and the record is in a plain connected mode with no
    /// replacement, return, observed writer or uncancelled deletion.
    internal fun revokedBy(ticket: DispatchTicket, reason: String?): Boolean {
        return synchronized(lock) {
            val saved = read() ?: return false
            reconcileReturnKeyLocked(saved)
            if (!keys.exists) return false
            val installation = saved.opt("installation") as? JSONObject ?: return false
            val owner = installation.opt("userId") as? String
            val stableIdentity = installation.opt("installationId") as? String
            if (owner.isNullOrEmpty() || stableIdentity.isNullOrEmpty()) return false
            // The ticket's owner and installation, the saved identity and the local key id must
            // all agree.
            if (owner != ticket.owner || stableIdentity != ticket.installation || stableIdentity != keys.id) return false
            if ((saved.opt("mode") as? String) !in setOf("choose", "new", "restore") ||
                saved.has("replacement") || saved.has("accountReturn") ||
                saved.has("writerObserved")) return false
            if (saved.has("accountDeletion")) {
                // An unreadable deletion record refuses the revocation instead of throwing.
                val deletion = try { deletionField(saved) } catch (e: Exception) { return false }
                if (deletion?.phase != "cancelled") return false
            }
            // Reasons outside `REVOCATION_REASONS` are passed as null.
            markRevoked(REVOCATION_REASONS.firstOrNull { it == reason })
            true
        }
    }

    internal fun tokenLocked(purpose: String, rejected: String?): String {
        // Admission is checked before the record is even read.
        admit(purpose)
        val saved = read() ?: throw HttpFault(401, "not_connected")
        reconcileReturnKeyLocked(saved)
        if (saved.getString("mode") == "revoked") throw HttpFault(403, "device_revoked")
        // The saved token is reused when it is not the rejected one and has more than 30 seconds
        // left. For example, one expiring 20 seconds from now is renewed.
        if (saved.has("accessToken") && saved.getString("accessToken") != rejected && Instant.parse(saved.getString("accessExpiresAt")).isAfter(now().plusSeconds(30))) return saved.getString("accessToken")
        /// Return purposes re-check admission before refreshing or proving.
        val returnBootstrap = purpose == "return" ||
            (purpose == "staging" && saved.has("accountReturn"))
        // Other purposes get a gate that does nothing.
        val gate: () -> Unit = if (returnBootstrap) ({ readmit(purpose) }) else ({})
        try {
            // A refresh is tried only with an unexpired refresh token. A 401 becomes null so that
            // a proof follows, and any other fault propagates.
            val refreshed = if (saved.has("refreshToken") && Instant.parse(saved.getString("refreshExpiresAt")).isAfter(now())) { gate(); try { post("/v1/auth/refresh", JSONObject().put("installationId", keys.id).put("refreshToken", saved.getString("refreshToken")), null) } catch (e: HttpFault) { if (e.status == 401) null else throw e } } else null
            // A rejected refresh falls back to a fresh proof.
            accept(refreshed ?: prove(EnrollRules.enroll(false, saved.optString("mode")), gate), saved)
        } catch (e: HttpFault) {
            // A revocation verdict marks the device revoked unless a return
            // origin is recorded.
            if (e.code == "device_revoked" && returnOriginField(saved) == null) markRevoked(e.reason)
            throw e
        }
        // The token is re-read from the record that `accept` just stored.
        return read()!!.getString("accessToken")
    }

    override fun tokenFor(owner: String, installation: String, rejected: String?): String =
        tokenForUnder("ordinary", owner, installation, rejected)

    // `identityToken` gets a reader of the record and a retry function that runs `tokenLocked`
    // under the same purpose.
    fun tokenForUnder(purpose: String, owner: String, installation: String, rejected: String?): String = leased { synchronized(lock) { admit(purpose); identityToken({ read() }, { retry -> tokenLocked(purpose, retry) }, owner, installation, rejected) } }

    /// IdentityTokens whose every call runs under the given purpose.
    fun purpose(purpose: String): IdentityTokens = object : IdentityTokens {
        override fun tokenFor(owner: String, installation: String, rejected: String?): String =
            tokenForUnder(purpose, owner, installation, rejected)
        override fun <T> dispatchFor(owner: String, installation: String, rejected: String?, send: (String) -> T): T =
            dispatchForUnder(purpose, owner, installation, rejected, send)
    }

    // A 401 retries once with the rejected token; other failures may mark the
    // device revoked.
    fun call(method: String, path: String, body: JSONObject? = null, purpose: String = "ordinary"): JSONObject {
        var rejected: String? = null
        var result: DispatchTicket? = null
        // The token and ticket are captured for the retry and for a revocation answer.
        // `response()` is decoded after the lease has been released.
        val auth = dispatchTicketUnder(purpose, null) { raw, ticket -> rejected = raw; result = ticket; net.send(method, path, body, raw) }
        try {
            return auth.response()
        } catch (e: HttpFault) {
            // Non-401 faults pass through `revokedAnswer`. A 401 retries once, naming the failed
            // token as rejected so that `tokenLocked` will not hand it out again.
            if (e.status != 401) throw revokedAnswer(e, result)
            var retried: DispatchTicket? = null
            val again = dispatchTicketUnder(purpose, rejected) { raw, ticket -> retried = ticket; net.send(method, path, body, raw) }
            try {
                return again.response()
            } catch (e1: HttpFault) {
                throw revokedAnswer(e1, retried)
            }
        }
    }

    private fun revokedAnswer(e: HttpFault, ticket: DispatchTicket?): HttpFault {
        // Revocation needs a 403 `device_revoked` answer and a ticket from the dispatch that
        // received it.
        if (e.status == 403 && e.code == "device_revoked" && ticket != null) {
            try {
                val reason = e.reason
                revokedBy(ticket, if (reason == null || reason !in REVOCATION_REASONS) null else reason)
            } catch (e1: Exception) {
                // A failure while revoking is attached to the server fault, and the server fault
                // is the one that propagates.
                e.addSuppressed(e1)
            }
        }
        return e
    }

    fun restoreTarget(): JSONObject = call("GET", "/diary/restore-target")

    // Device listing dispatches under the "observe" purpose.
    fun devices(): List<JSONObject> = objects(call("GET", "/v1/devices", purpose = "observe").getJSONArray("devices"))
    fun revoke(device: String): JSONObject = call("POST", "/v1/devices/revoke", JSONObject().put("deviceId", device))

    /// Pairing of an existing installation: inspect, then approve with a writer.
    fun inspect(qr: PairingPayload): JSONObject = call("POST", "/v1/installation/pairing/inspect", qr.json())
    // Approval sends the inspected pairing payload plus the chosen writer.
    fun approve(qr: PairingPayload, writer: String): JSONObject = call("POST", "/v1/installation/pairing/approve", qr.json().put("writer", writer))

    companion object {
        // Equals the default `name` given to the constructor.
        const val NAME = "preview-device-link"
    }
}
