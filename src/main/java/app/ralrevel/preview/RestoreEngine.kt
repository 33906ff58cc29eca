package app.ralrevel.preview

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * The restore state machine for a saved backup archive. Its durable truth is the
 * journal and operation file under [RestorePaths]. The collaborators are injected
 * as functions.
 */
class RestoreEngine(
  root: File,
  private val contract: () -> WireContract,
  private val openDb: (File) -> IndexDb,
  private val binding: () -> RestoreBinding?,
  /** A non-null code blocks dispatch. */
  private val local: () -> String?,
  private val http: (RestoreBinding) -> RestoreHttp,
  /** Fired after a successful restore. */
  private val onRestored: () -> Unit,
  internal val now: () -> Long = { System.currentTimeMillis() },
  private val usable: (File) -> Long = { it.usableSpace },
  private val chunkLimit: Int = CHUNK_BYTES,
) {
  val paths = RestorePaths(root)
  internal val lock = Any()

  /** The current step name while the engine runs. */
  @Volatile var activity: String? = null
    private set
  var onChange: (() -> Unit)? = null

  /** Notified at named points of the dispatch ladder. */
  @Volatile var probe: ((String) -> Unit)? = null

  private val busy = AtomicReference<String?>(null)

  internal fun status(a: String?) {
    activity = a
    onChange?.invoke()
  }

  internal fun point(p: String) = probe?.invoke(p)

  /** The durable restore journal, or null. An unreadable journal is an error. */
  fun job(): RestoreJob? = synchronized(lock) {
    if (!paths.job.isFile) return null
    val j = try {
      RestoreJob.of(jObj(parseJson(paths.job.readBytes()))!!)
    } catch (_: Exception) {
      throw BackupFault("journal_unreadable")
    }
    // Best effort; a failure here does not block reading the journal.
    try {
      ensureRecords(j)
    } catch (_: Exception) {
    }
    // These flags are set on the returned object from the intent file at each read.
    when (intentOf(j)) {
      "this" -> j.cancelPending = true
      "unreadable" -> j.intentUnreadable = true
    }
    j
  }

  // Any read failure or non-map content yields null.
  fun last(): LinkedHashMap<String, Any?>? = runCatching {
    @Suppress("UNCHECKED_CAST")
    BackupFiles.read(paths.last) as LinkedHashMap<String, Any?>?
  }.getOrNull()

  val running: String?
    get() = busy.get()

  internal fun save(j: RestoreJob) {
    synchronized(lock) { BackupFiles.write(paths.job, backupJsonText(j.json())) }
    // Invoked outside the lock.
    onChange?.invoke()
  }

  internal fun <T> exclusive(kind: String, block: () -> T): T {
    // One operation at a time across every entry point. A call made while another runs fails with
    // restore_busy, and so does a nested call made from inside a block.
    if (!busy.compareAndSet(null, kind)) throw BackupFault("restore_busy")
    try {
      return block()
    } finally {
      // Runs on failure too, so a thrown fault never leaves the engine marked busy.
      busy.set(null)
      status(null)
    }
  }

  /** Copies, validates and seals the chosen archive into staging, then records a
   * checked job. Archive problems are returned as a refusal map. */
  fun stage(doc: DocumentPort, uri: String, cancelled: () -> Boolean = { false }):
    LinkedHashMap<String, Any?> = exclusive("stage") {
    fun refusal(name: String?, code: String, bytes: Long = 0, sha: String? = null) = linkedMapOf<String, Any?>(
      "ok" to false, "code" to code, "name" to name, "bytes" to bytes.toString(), "sha256" to sha,
    )

    if (existing() != "none") throw BackupFault("restore_active")
    local()?.let { throw BackupFault(it) }
    // A leftover cancel intent must not suppress a fresh restore.
    if (paths.cancel.exists()) setAside(paths.cancel, "cancel")
    val filtered = paths.incoming
    // Wiped before the copy, so leftovers from an earlier attempt are never counted.
    filtered.deleteRecursively()
    filtered.mkdirs()
    val archive = File(filtered, "archive.zip")
    // A failing name lookup falls back to restoreDisplayName(null).
    val name = restoreDisplayName(runCatching { doc.name(uri) }.getOrNull())
    try {
      status("stage:copy")
      val advertised = runCatching { doc.size(uri) }.getOrNull()
      // The advertised size is only a hint. copyCounted enforces the same limit on the bytes
      // actually read.
      if (advertised != null && advertised > ARCHIVE_LIMIT) return@exclusive refusal(name, "check_too_large")
      // Fail-fast free-space estimate.
      val needed = (advertised ?: 0L) + SPACE_MARGIN
      if (usable(paths.root) < needed) return@exclusive refusal(name, "restore_space")
      val input = try {
        doc.read(uri)
      } catch (_: IOException) {
        return@exclusive refusal(name, "source_unreadable")
      } catch (_: SecurityException) {
        return@exclusive refusal(name, "source_unreadable")
      }
      val (bytes, sha) = input.use { src ->
        FileOutputStream(archive).use { out ->
          copyCounted(src, out, cancelled).also {
            // Flushed and synced so the validator and the later hash checks read the bytes that
            // were counted.
            out.flush()
            out.fd.sync()
          }
        }
      }
      status("stage:validate")
      val fresh = BackupValidator.validate(
        archive, File(filtered, "index"), openDb, contract(), cancelled,
      )
      if (!fresh.ok) return@exclusive refusal(name, fresh.code ?: "archive_invalid", bytes, sha)
      // The validator read the file again; its size and hash must equal those computed during the
      // copy.
      if (fresh.fileBytes != bytes || fresh.fileSha != sha) {
        // The file changed between the copy and the validation — not the same bytes.
        return@exclusive refusal(name, "staging_changed", bytes, sha)
      }
      val id = UUID.randomUUID().toString()
      paths.staging(id).mkdirs()
      // ATOMIC_MOVE throws an IOException when the move cannot be atomic. That case is reported
      // below as disk_error or restore_space.
      Files.move(archive.toPath(), paths.archive(id).toPath(), StandardCopyOption.ATOMIC_MOVE)
      // verifyStaging checks this file against the journal's size and hash before each later use.
      paths.archive(id).setReadOnly()
      val check = linkedMapOf<String, Any?>(
        "version" to JNum(fresh.version.toString()),
        "h" to fresh.h,
        "capturedAt" to fresh.capturedAt,
        "snapshot" to fresh.snapshot,
        "entries" to JNum(fresh.entries.toString()),
        "unpacked" to fresh.unpacked.toString(),
        "objects" to JNum(fresh.objects.toString()),
        "families" to fresh.families,
        "preparations" to fresh.preparations,
      )
      val job = RestoreJob(id, now(), name, bytes, sha, check)
      // The check and both writes happen under the lock that job() and save() also take.
      synchronized(lock) {
        // An existing journal, operation record or identity must never be overwritten.
        if (paths.job.exists() || paths.operation.exists() || paths.identity.exists()) {
          // The new staging directory is removed, so a lost race leaves nothing behind.
          paths.dropStaging(id)
          throw BackupFault("restore_active")
        }
        // The operation record is written before the journal.
        BackupFiles.write(paths.operation, backupJsonText(job.record()))
        save(job)
      }
      linkedMapOf<String, Any?>(
        "ok" to true,
        "id" to id,
        "name" to name,
        "bytes" to bytes.toString(),
        "sha256" to sha,
        "check" to check,
      )
    } catch (e: CancellationException) {
      // Rethrown rather than turned into a refusal; the finally block still wipes the incoming
      // directory.
      throw e
    } catch (fault: BackupFault) {
      refusal(name, fault.code)
    } catch (_: IOException) {
      // A write failure with less than the margin free is reported as restore_space.
      refusal(name, if (usable(paths.root) < SPACE_MARGIN) "restore_space" else "disk_error")
    } finally {
      // Runs on every exit, so only the sealed staging copy survives a stage call.
      filtered.deleteRecursively()
    }
  }

  private fun copyCounted(
    input: InputStream,
    out: OutputStream,
    cancelled: () -> Boolean,
  ): Pair<Long, String> {
    val digest = MessageDigest.getInstance("SHA-256")
    val buffer = ByteArray(64 * 1024)
    var total = 0L
    var sinceCheck = 0L
    while (true) {
      // Checked before each read, so a cancel stops the copy within one 64 KiB buffer.
      if (cancelled()) throw CancellationException("cancelled")
      val n = try {
        input.read(buffer)
      } catch (_: IOException) {
        throw BackupFault("source_unreadable")
      } catch (_: SecurityException) {
        throw BackupFault("source_unreadable")
      }
      if (n < 0) break
      total += n
      // Checked before the bytes are written, so the copy never grows past the limit.
      if (total > ARCHIVE_LIMIT) throw BackupFault("check_too_large")
      sinceCheck += n
      // With full 64 KiB reads, free space is re-read about every 256 reads (16 MiB).
      if (sinceCheck >= 16L * 1024 * 1024) {
        // Re-check the free space while the copy is written.
        sinceCheck = 0
        if (usable(paths.root) < SPACE_MARGIN) throw BackupFault("restore_space")
      }
      digest.update(buffer, 0, n)
      try {
        out.write(buffer, 0, n)
      } catch (_: IOException) {
        throw BackupFault(if (usable(paths.root) < SPACE_MARGIN) "restore_space" else "disk_error")
      }
    }
    return total to hexOf(digest.digest())
  }

  private fun verifyStaging(j: RestoreJob) {
    val file = paths.archive(j.id)
    // The size test avoids hashing a file that is already known to differ.
    if (!file.isFile || file.length() != j.bytes) throw BackupFault("staging_changed")
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use {
      val buffer = ByteArray(64 * 1024)
      while (true) {
        val n = it.read(buffer)
        if (n < 0) break
        digest.update(buffer, 0, n)
      }
    }
    if (hexOf(digest.digest()) != j.sha) throw BackupFault("staging_changed")
  }

  /** Re-checks the dispatch guards and reads the restore target and admission state. */
  fun preview(): RestorePreview = exclusive("preview") {
    val j = job() ?: throw BackupFault("no_job")
    if (j.state != "checked") throw BackupFault("restore_active")
    local()?.let { throw BackupFault(it) }
    val b = binding() ?: throw BackupFault("not_connected")
    status("preview")
    verifyStaging(j) // the archive must still be the validated file
    val client = http(b)
    val target = try {
      val raw = client.get("/diary/restore-target")
      jObj(parseJson(raw))
    } catch (fault: BackupFault) {
      if (fault.code == "network_error") throw fault
      null
    }
    if (target == null || target["kind"] != "restoreTarget") throw BackupFault("protocol_error")
    val empty = target["empty"] as? Boolean
    val head = target["head"] as? String
    // head must be an int64 decimal string. confirm later requires empty to be true and head to be
    // "0".
    if (empty == null || head == null || !BackupFormat.isInt64(head)) throw BackupFault("protocol_error")
    // A successful read means the server already holds this id, which confirm turns into
    // restore_exists. Only 404 restore_missing admits the restore.
    val admission = try {
      client.get("/diary/restores/${j.id}")
      "exists"
    } catch (fault: HttpFault) {
      when {
        fault.status == 404 && fault.code == "restore_missing" -> "ok"
        fault.status == 403 && fault.code == "forbidden" -> "forbidden"
        else -> throw fault
      }
    }
    RestorePreview(j.id, j.sha, b, empty, head, admission)
  }

  fun confirm(p: RestorePreview): RestoreJob = exclusive("confirm") {
    // job() and save() take the same lock again; JVM monitors are reentrant.
    synchronized(lock) {
      val j = job() ?: throw BackupFault("no_job")
      // The preview must still match the current journal.
      if (j.state != "checked" || j.id != p.id || j.sha != p.sha) {
        throw BackupFault("restore_changed")
      }
      when (p.admission) {
        "forbidden" -> throw BackupFault("restore_forbidden")
        "ok" -> Unit
        else -> throw BackupFault("restore_exists")
      }
      if (!p.empty || p.head != "0") throw BackupFault("target_not_empty")
      local()?.let { throw BackupFault(it) }
      val b = binding() ?: throw BackupFault("not_connected")
      // The binding must be the one previewed, in restore mode, with no replica.
      if (b != p.binding || b.mode != "restore" || b.replica != "none") {
        throw BackupFault("context_changed")
      }
      j.binding = b
      j.state = "start"
      j.confirmedAt = now()
      j.error = null
      // The operation record is written before the journal, in the same order as in stage.
      BackupFiles.write(paths.operation, backupJsonText(j.record()))
      save(j)
      j
    }
  }

  /** Resumes the dispatch ladder and returns the resulting state (or `none`).
   * Cancellation is requested through [cancel]. */
  fun run(cancel: AtomicBoolean = AtomicBoolean(false)): String = exclusive("run") {
    val j = job() ?: return@exclusive "none"
    // An unconfirmed job is never dispatched; its state is returned unchanged.
    if (j.binding == null) return@exclusive j.state
    if (!j.cancelPending && !cancel.get()) {
      j.blocked?.let { return@exclusive "blocked:$it" }
      // A recoverable failure is re-run without asking; a non-resumable one
      // awaits a fresh decision.
      if (j.state == "failed") {
        if (!j.resumable) return@exclusive "failed:${j.error}"
        val p = j.phase
        // Example: a job that failed in "upload" with a resumable error resumes as "upload"; one
        // that failed after the commit was sent resumes as "reconcile". Phase and resumable are
        // reset so a second failure records afresh.
        j.state = p ?: "start" // unknown applied state re-derives from the server
        j.phase = null
        j.error = null
        j.resumable = false
        save(j)
      }
      val out = advance(j, cancel)
      if ((cancel.get() || intended(j)) && j.state !in RestoreJob.TERMINAL && paths.job.exists()) {
        // A cancellation racing the receipt window must not strand a completed
        // journal: complete first, cancel only what remains.
        return@exclusive cancelNow(j)
      }
      return@exclusive out
    }
    return@exclusive cancelNow(j)
  }

  /** Advances from the recorded state until a terminal or parked state. Exceptions
   * outside the known failure classes propagate. */
  private fun advance(j: RestoreJob, cancel: AtomicBoolean): String {
    // Callers reach here only with a binding set.
    val b = j.binding!!
    val client = http(b)
    try {
      while (true) {
        if (j.state in RestoreJob.TERMINAL) {
          // Read before complete(), which drops the journal and may delete the cancel intent.
          val overridden = j.state == "done" && (cancel.get() || intended(j))
          val receipt = complete(j)
          // A restored outcome is never silent: a request in flight at cancel that
          // completed the restore is surfaced together with its receipt.
          if (overridden && receipt == "restored") return "cancel_too_late:restored"
          return receipt
        }
        // The persistent local intent is the authoritative cancellation signal;
        // an unreadable intent suppresses the advance and names the real cause.
        when (intentOf(j)) {
          "this" -> return "cancel"
          "unreadable" -> {
            j.intentUnreadable = true
            return "blocked:cancel_intent_unreadable"
          }
        }
        if (cancel.get()) return "cancel" // before any further request
        when (j.state) {
          "start" -> start(j, client)
          "upload" -> upload(j, client, cancel)
          "validate" -> step(j, client, "validate", VALIDATE_MS)
          "prepare" -> step(j, client, "prepare", PREPARE_MS)
          "commit" -> commit(j, client)
          "reconcile" -> {
            reconcile(j, client)
            // The commit is not re-posted in this pass; the caller sees ready_to_commit and a
            // later run posts it.
            if (j.state == "commit") return "ready_to_commit"
          }
          "recovered" -> {
            observe(j, client)
            if (j.state == "commit") return "ready_to_commit"
            if (j.state == "start") return "start"
          }
          else -> return j.state // unknown persisted state: stop here
        }
      }
    } catch (fault: Exception) {
      // Faults outside the known classes propagate without touching the journal.
      return failure(j, fault) ?: throw fault
    }
  }

  /** Records a known failure and returns its `failed:` outcome; null for any other
   * exception. */
  private fun failure(j: RestoreJob, fault: Exception): String? = when (fault) {
    is DispatchContextChanged -> fail(j, "context_changed:${fault.reason}", true)
    is HttpFault -> classify(j, fault).let { fail(j, it.first, resumable = it.second) }
    is BackupFault -> fail(j, fault.code, fault.resumable)
    is IOException -> fail(j, "disk_error", true)
    else -> null
  }

  /** The explicit "check now" path: observes the server state of a recoverable
   * restore without dispatching anything. */
  fun check(): String = exclusive("check") {
    val j = job() ?: return@exclusive "none"
    if (!j.observable || j.binding == null) return@exclusive j.state
    if (j.state == "failed") { // observe a failure without re-running it
      j.state = j.effective
      j.phase = null
      j.error = null
      j.resumable = false
    }
    try {
      observe(j, http(j.binding!!))
      when {
        j.state in RestoreJob.TERMINAL -> complete(j)
        j.state == "commit" -> "ready_to_commit"
        else -> j.state
      }
    } catch (fault: Exception) {
      failure(j, fault) ?: throw fault
    }
  }

  /** Recovery GET: 404 restore_missing ⇒ start, unless the recorded acknowledged
   * start ⇒ restore_lost. */
  private fun observe(j: RestoreJob, h: RestoreHttp) {
    status("check")
    val raw = get(j, h)
    // Only reached before an acknowledged start, because get() throws restore_lost after one.
    if (raw == null) {
      j.state = "start"
      save(j)
    } else {
      // Any answer proves the server created the id.
      j.startAcknowledged = true
      apply(j, raw)
    }
  }

  // Order matters: device_revoked wins over any status, and only 401, 408, 429 and 5xx are
  // resumable.
  private fun classify(j: RestoreJob, fault: HttpFault): Pair<String, Boolean> = when {
    fault.code == "device_revoked" -> "device_revoked" to false
    fault.status == 401 -> "unauthorized" to true
    fault.status >= 500 || fault.status == 429 || fault.status == 408 -> "server_error" to true
    fault.status == 403 && fault.code == "forbidden" -> "restore_forbidden" to false
    fault.status == 404 && fault.code == "restore_missing" ->
      (if (j.startAcknowledged) "restore_lost" else "restore_missing") to false
    else -> fault.code to false
  }

  private fun fail(j: RestoreJob, code: String, resumable: Boolean): String {
    // The state the failed request could not prove is the one recovery observes
    // first — unknown postconditions never retry blindly.
    if (j.state != "failed") {
      // After a sent commit, a failure in "commit" or "reconcile" is recorded as phase
      // "reconcile", so a resumed run only reads the server state instead of posting the commit
      // again. Any other failure resumes the state it failed in, and an already failed journal
      // keeps its first phase.
      j.phase = if (j.commitSent) (if (j.state in setOf("commit", "reconcile")) "reconcile" else j.state) else j.state
    }
    j.state = "failed"
    j.error = code
    j.resumable = resumable
    // A failed save is swallowed so the caller still gets the failed outcome. The journal on disk
    // then holds the earlier state.
    try {
      save(j)
    } catch (_: Exception) {
    }
    return "failed:$code"
  }

  private fun path(j: RestoreJob, suffix: String = "") = "/diary/restores/${j.id}$suffix"

  private fun apply(j: RestoreJob, bytes: ByteArray) {
    val o = try {
      jObj(parseJson(bytes))
    } catch (_: BackupFault) {
      null
    } ?: throw BackupFault("protocol_error")
    val st = o["status"] as? String
    if (o["kind"] != "restoreJob" || o["id"] != j.id || st == null) throw BackupFault("protocol_error")
    // Only a cancelled answer may omit both bytes and sha256. It then skips the archive match and
    // the received bounds, and leaves the local received count unchanged.
    val terminalWithoutArchive = st == "cancelled" && o["bytes"] == null && o["sha256"] == null
    if (!terminalWithoutArchive &&
      (o["bytes"] != j.bytes.toString() || o["sha256"] != j.sha)
    ) {
      throw BackupFault("protocol_error")
    }
    val received = (o["received"] as? String)?.takeIf { BackupFormat.isInt64(it) }?.toLongOrNull()
      ?: throw BackupFault("protocol_error")
    // received may only grow and never exceed the archive size. Example: with 2097152 bytes
    // recorded as received, a reported 1048576 is a protocol error.
    if (!terminalWithoutArchive && (received > j.bytes || received < j.received)) {
      // A cancelled job may report no archive; that is only valid as a terminal
      // status below.
      throw BackupFault("protocol_error")
    }
    (o["chunkBytes"] as? JNum)?.text?.toLongOrNull()?.takeIf { it in 1..CHUNK_BYTES }?.let {
      j.chunkBytes = it
    }
    if (!terminalWithoutArchive) j.received = received
    j.serverStatus = st
    // Counts every applied answer; the receipt reports it as answers.
    j.requests++
    jObj(o["summary"])?.let { j.summary = it }
    when (st) {
      "committed" -> {
        val result = jObj(o["result"]) ?: throw BackupFault("protocol_error")
        // The result must name this archive's hash and a base head of "0".
        if (result["archiveSha256"] != j.sha || jObj(result["base"])?.get("head") != "0") {
          throw BackupFault("protocol_error") // result must match the confirmed restore exactly
        }
        j.result = result
        j.state = "done"
        j.error = null
        j.phase = null
        // Set only once, so a re-read committed answer keeps the first restore time.
        if (j.restoredAt == null) j.restoredAt = Instant.ofEpochMilli(now()).toString()
        save(j)
      }
      "prepared" -> {
        j.state = "commit"
        save(j)
      }
      "validated" -> {
        j.state = "prepare"
        save(j)
      }
      "rejected" -> {
        j.state = "rejected"
        // The server's error text is cut to 128 characters.
        j.error = (o["error"] as? String)?.take(128) ?: "rejected"
        save(j)
      }
      "cancelled" -> {
        j.state = "cancelled"
        j.error = null
        save(j)
      }
      "uploading" -> {
        j.state = "upload"
        save(j)
      }
      "uploaded" -> {
        j.state = "validate"
        save(j)
      }
      else -> throw BackupFault("protocol_error")
    }
  }

  private fun get(j: RestoreJob, h: RestoreHttp): ByteArray? = try {
    h.get(path(j))
  } catch (fault: HttpFault) {
    // Before a start was acknowledged, a missing record means the server never created it (null,
    // start again). After an acknowledged start, it means the record was lost.
    if (fault.status == 404 && fault.code == "restore_missing" && !j.startAcknowledged) null
    else if (fault.status == 404 && fault.code == "restore_missing") throw BackupFault("restore_lost")
    else throw fault
  }

  private fun start(j: RestoreJob, h: RestoreHttp) {
    status("start")
    val body = backupCanonical(
      linkedMapOf(
        "kind" to "restoreStart",
        "id" to j.id,
        "bytes" to j.bytes.toString(),
        "sha256" to j.sha,
      ),
    )
    // Recorded before the bytes are written: an ambiguous start must never be
    // diagnosed as a reset server, in memory or on disk.
    val startSent = j.startSent
    // The value before this call decides how a 403 is read below: only a first start may be
    // refused outright.
    if (!startSent) {
      j.startSent = true
      save(j)
    }
    val raw = try {
      h.post("/diary/restores", body, START_MS)
    } catch (fault: HttpFault) {
      when {
        fault.status == 409 && fault.code == "target_not_empty" -> return refuse(j, "target_not_empty")
        fault.status == 413 && fault.code == "archive_limit" -> return refuse(j, "archive_limit")
        // A 403 on a first start is auth truth before the POST; a later one is an
        // ambiguous state this app can no longer interpret.
        fault.status == 403 && fault.code == "forbidden" ->
          if (startSent) throw BackupFault("restore_forbidden") else return refuse(j, "restore_forbidden")
        fault.status == 409 && fault.code == "restore_cancelled" -> return cancelled(j)
        fault.status == 409 && fault.code == "restore_limit" ->
          throw BackupFault("restore_limit", resumable = true)
        else -> throw fault
      }
    }
    // Created: the acknowledged-start flag precedes the envelope read, so a
    // malformed created answer still distinguishes lost.
    point("start:answered")
    j.startAcknowledged = true
    apply(j, raw)
  }

  private fun refuse(j: RestoreJob, code: String) {
    j.state = "refused"
    j.error = code
    save(j)
  }

  private fun cancelled(j: RestoreJob) {
    j.state = "cancelled"
    j.serverStatus = "cancelled"
    j.error = null
    save(j)
  }

  private fun upload(j: RestoreJob, h: RestoreHttp, cancel: AtomicBoolean) {
    status("upload")
    val status = get(j, h)
    if (status == null) {
      j.state = "start" // no server record: start again
      save(j)
      return
    }
    apply(j, status)
    if (j.state != "upload") return
    verifyStaging(j)
    // Example: a chunkLimit of 1048576 and a server chunkBytes of 262144 give 262144-byte chunks.
    // With no server value, CHUNK_BYTES caps the size.
    val size = minOf(chunkLimit.toLong(), if (j.chunkBytes > 0) j.chunkBytes else CHUNK_BYTES.toLong()).toInt()
    val buffer = ByteArray(size)
    RandomAccessFile(paths.archive(j.id), "r").use { raf ->
      while (j.received < j.bytes) {
        // A cancel or an intent stops only between chunks; a chunk in flight completes.
        if (cancel.get()) return
        // The durable local intent wins: an unreadable intent holds at the chunk boundary.
        when (intentOf(j)) {
          "this", "unreadable" -> return
          else -> Unit
        }
        val at = j.received
        // The last chunk is shorter: with bytes 2621440 and 2097152 received, 524288 bytes are
        // sent.
        val n = minOf(size.toLong(), j.bytes - at).toInt()
        raf.seek(at)
        raf.readFully(buffer, 0, n)
        // The hash covers only the n bytes sent, not the rest of the reused buffer.
        val hash = MessageDigest.getInstance("SHA-256").apply { update(buffer, 0, n) }.digest()
        val next = try {
          h.put(path(j, "/archive?offset=$at"), buffer, n, hexOf(hash))
        } catch (fault: HttpFault) {
          when {
            // The guarded recovery read is the only permitted answer to an offset answer.
            fault.status == 409 && fault.code == "offset" -> {
              // Even before an acknowledged start, a missing record in mid-upload is treated as
              // lost.
              val status = get(j, h) ?: throw BackupFault("restore_lost")
              apply(j, status)
              if (j.state != "upload") return
              continue
            }
            fault.status == 409 && fault.code == "chunk_replay" -> throw BackupFault("chunk_replay")
            fault.status == 409 && fault.code == "restore_cancelled" -> return cancelled(j)
            // Another writer moved the archive: settle from one GET and park here.
            fault.status == 409 && fault.code == "restore_state" -> {
              val status = get(j, h) ?: throw BackupFault("restore_lost")
              apply(j, status)
              return
            }
            else -> throw fault
          }
        }
        // Counts accepted chunks only; answers settled through recovery reads are not counted.
        j.chunks++
        apply(j, next)
        point("upload:chunk:${j.chunks}")
        if (j.state != "upload") return
      }
    }
  }

  private fun step(j: RestoreJob, h: RestoreHttp, name: String, timeout: Int) {
    status(name)
    val before = j.state
    val raw = try {
      h.post(path(j, "/$name"), ByteArray(0), timeout)
    } catch (fault: HttpFault) {
      when {
        fault.status == 409 && fault.code == "restore_cancelled" -> return cancelled(j)
        fault.status != 409 || fault.code == "restore_limit" -> throw fault
        else -> {
          val status = get(j, h) ?: throw BackupFault("restore_lost")
          apply(j, status)
          // A 409 that left the server state unchanged becomes a failure carrying the server's
          // code. An advanced state is handled on the next pass.
          if (j.state == before) throw BackupFault(fault.code)
          return // recovery re-dispatches the advanced state on the next pass
        }
      }
    }
    apply(j, raw)
    point("$name:answered")
  }

  private fun commit(j: RestoreJob, h: RestoreHttp) {
    status("commit")
    // Recorded before the first byte: a crash mid-request must never re-read as
    // not-committed.
    j.state = "reconcile"
    j.commitSent = true
    save(j)
    point("commit:before")
    val raw = try {
      h.post(path(j, "/commit"), backupCanonical(linkedMapOf("kind" to "restoreCommit")), COMMIT_MS)
    } catch (fault: HttpFault) {
      if (fault.status == 409 && fault.code == "restore_prepare_required") {
        // Nothing was committed, so recovery prepares again.
        j.state = "prepare"
        save(j)
        return
      }
      if (fault.status == 409 && fault.code == "restore_cancelled") return cancelled(j)
      if (fault.status != 409) throw fault
      // A failure after the commit request was sent is ambiguous: recovery reads
      // the server state.
      val status = get(j, h) ?: throw BackupFault("restore_lost")
      apply(j, status)
      // The GET answered "prepared", so nothing was committed and a later run may post again.
      if (j.state == "commit") throw BackupFault(fault.code, resumable = true)
      return
    }
    point("commit:answered")
    apply(j, raw) // a rejected/non-restored envelope surfaces its own terminal state
  }

  /** Recovery after a sent commit: reads the server state only, never re-posts. */
  private fun reconcile(j: RestoreJob, h: RestoreHttp) {
    status("reconcile")
    val status = get(j, h) ?: throw BackupFault("restore_lost")
    apply(j, status)
  }

  /** Cancels the current restore: discards it locally when no start was sent,
   * otherwise records a local intent and asks the server. */
  fun cancel(): String = exclusive("cancel") {
    val j = job() ?: return@exclusive "none"
    cancelNow(j)
  }

  /** Removes a checked restore that was never confirmed. */
  fun discard(): String = exclusive("discard") {
    val j = job() ?: return@exclusive "none"
    if (j.state != "checked") throw BackupFault("restore_active")
    drop(j, preSend = true)
    "discarded"
  }

  private fun cancelNow(j: RestoreJob): String {
    /** A cancellation the server did not confirm: pending when the intent was
     * saved, otherwise not saved. */
    fun unconfirmed(stored: Boolean, why: String): String =
      if (stored) "cancel:pending:$why" else "cancel:not_saved"

    if (j.state == "checked") {
      // Nothing was confirmed yet.
      drop(j, preSend = true)
      return "discarded"
    }
    // No start was sent: the server never heard of this id.
    if (!j.startSent) {
      drop(j, preSend = true)
      return "discarded:unsent"
    }
    // A terminal effective state is completed instead of asking the server.
    if (j.effective in RestoreJob.TERMINAL) {
      j.state = j.effective
      j.phase = null
      return complete(j)
    }
    val b = j.binding ?: return "none"
    status("cancel")
    // First the local intent, which survives a dead process. If it cannot be
    // saved, the cancellation is reported as not saved.
    val stored = if (intended(j)) {
      true
    } else {
      try {
        writeIntent(j)
        true
      } catch (_: Exception) {
        false
      }
    }
    if (stored) {
      j.cancelPending = true
      save(j)
    }
    val h = http(b)
    val raw = try {
      h.delete(path(j))
    } catch (fault: HttpFault) {
      // Already committed: one recovery GET settles the outcome.
      if (fault.status == 409 && fault.code == "restore_committed") {
        // The server refused to cancel, so the pending flag is cleared before the outcome is read.
        j.cancelPending = false
        save(j)
        return try {
          val status = get(j, h) ?: throw BackupFault("restore_lost")
          apply(j, status)
          // A restore that finished is reported as too late to cancel, together with its receipt.
          if (j.state == "done") "cancel_too_late:${complete(j)}"
          else fail(j, "result_unknown", true)
        } catch (changed: DispatchContextChanged) {
          fail(j, "context_changed:${changed.reason}", true)
        } catch (_: Exception) {
          fail(j, "result_unknown", true)
        }
      }
      // Auth truth reached while acting on the restore: park with the remote
      // deletion unproven.
      if (fault.code == "device_revoked" || (fault.status == 403 && fault.code == "forbidden")) {
        return fail(j, if (fault.code == "device_revoked") "device_revoked" else "restore_forbidden", false)
      }
      // The DELETE gave no definite answer; the outcome depends on whether the intent was stored.
      return unconfirmed(stored, fault.code)
    } catch (changed: DispatchContextChanged) {
      return fail(j, "context_changed:${changed.reason}", true)
    } catch (fault: BackupFault) {
      return unconfirmed(stored, fault.code)
    }
    val o = try {
      jObj(parseJson(raw))
    } catch (_: BackupFault) {
      null
    }
    val s = o?.get("status") as? String
    if (o != null && o["kind"] == "restoreJob" && o["id"] == j.id && s in setOf("cancelled", "rejected")) {
      j.cancelPending = false
      j.serverStatus = s
      j.state = s!! // rejected takes precedence over cancellation
      j.phase = null
      j.error = if (s == "rejected") (o["error"] as? String)?.take(128) ?: "rejected" else null
      save(j)
      return complete(j)
    }
    // An answer that is not this job in a cancelled or rejected state leaves the cancellation
    // unconfirmed.
    return unconfirmed(stored, "protocol_error")
  }

  /** Completes a journal whose effective state is terminal. */
  fun finish(): String = exclusive("finish") {
    val j = job() ?: return@exclusive "none"
    if (j.effective !in RestoreJob.TERMINAL) return@exclusive j.state
    j.state = j.effective
    j.phase = null
    complete(j)
  }

  /** Persist the restored receipt (or the cancelled/failed record) and remove the
   * journal, call [onRestored] on success, and return the outcome. */
  private fun complete(j: RestoreJob): String {
    // Read first, because drop() and fail() change the journal afterwards.
    val outcome = j.state
    try {
      val completion = linkedMapOf<String, Any?>(
        "outcome" to if (outcome == "done") "restored" else outcome,
        "error" to j.error,
        "id" to j.id,
        "name" to j.name,
        "bytes" to j.bytes.toString(),
        "sha256" to j.sha,
        "at" to (j.restoredAt ?: Instant.ofEpochMilli(now()).toString()),
        "check" to j.check,
        "summary" to j.summary,
        "result" to j.result,
        "owner" to j.binding?.owner,
        "chunks" to JNum(j.chunks.toString()),
        "answers" to JNum(j.requests.toString()),
      )
      point("complete:receipt")
      // The receipt is written before the journal is removed. If the write or a delete fails, the
      // job is recorded as a resumable local_write_error.
      BackupFiles.write(paths.last, backupJsonText(completion))
      drop(j)
    } catch (_: IOException) {
      return fail(j, "local_write_error", true)
    }
    if (outcome == "done") {
      // Called only after the local records are gone.
      onRestored()
      return "restored"
    }
    return if (j.error != null) "$outcome:${j.error}" else outcome
  }

  /**
   * Remove the restore's local records. Before any send the operation record goes
   * first and the journal last; otherwise the journal goes first. A record that
   * cannot be deleted is an error. The cancel intent is deleted when it belongs
   * to this restore and set aside when unreadable.
   */
  private fun drop(j: RestoreJob, preSend: Boolean = false) {
    // `File.delete()` reports failure only with `false`.
    fun delete(path: File, code: String) {
      if (path.exists() && !path.delete()) throw IOException(code)
    }

    synchronized(lock) {
      // Before any send the journal goes last, so a crash midway still leaves it for job() to
      // find. After a send the journal goes first.
      if (preSend) {
        delete(paths.operation, "operation_delete")
        delete(paths.identity, "identity_delete")
        delete(paths.job, "journal_delete")
      } else {
        delete(paths.job, "journal_delete")
        delete(paths.operation, "operation_delete")
        delete(paths.identity, "identity_delete")
      }
      when (intentOf(j)) {
        "this" -> paths.cancel.delete()
        "unreadable" -> setAside(paths.cancel, "cancel")
      }
    }
    // Staging is removed after the records, outside the lock.
    paths.dropStaging(j.id)
    onChange?.invoke()
  }

  companion object {
    const val ARCHIVE_LIMIT: Long = 8_657_043_456L
    /**
     * 1048576 bytes, the largest chunk size accepted from the server.
     */
    const val CHUNK_BYTES = 1024 * 1024
    /**
     * Request timeouts in milliseconds: start 60 s, validate 30 min, prepare and commit 60 min.
     */
    const val START_MS = 60 * 1000
    const val VALIDATE_MS = 30 * 60 * 1000
    const val PREPARE_MS = 60 * 60 * 1000
    const val COMMIT_MS = 60 * 60 * 1000

    /** The free-space margin added to the archive size at the fail-fast check. */
    const val SPACE_MARGIN = 64L * 1024 * 1024
  }
}
