package app.ralrevel.preview

import android.system.Os
import android.system.OsConstants
import android.util.Base64
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Runs meal-estimate requests through a row state machine kept in the store: start writes derived
 * photos to disk and inserts a "sending" row, a coroutine posts it, and the server's answer or a
 * status poll moves the row on; files are deleted once a row reaches a final state.
 */
class MealEstimateRuntime(private val g: PreviewGraph) {

    /**
     * SupervisorJob keeps one failed request coroutine from cancelling the others in the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + replaceHoldHandler)
    /**
     * Holds the current job for each estimate id, so a row is never sent or polled by two
     * coroutines from this instance at once.
     */
    private val running = ConcurrentHashMap<String, Job>()
    @Volatile var transport: () -> PreviewTransport? = { g.connection()?.http }
    @Volatile var afterCommit: (() -> Unit)? = null
    /**
     * When set, the next received response is discarded once and treated as a network failure, so
     * that attempt counts as failed and is retried.
     */
    @Volatile var dropNextResponse = false
    /// Паузы между переспросами статуса; после конца списка повторяется последняя.
    @Volatile var observeDelaysMs: List<Long> = listOf(500L, 1000L, 1000L, 2000L, 3000L, 5000L)
    /// Предельная общая длительность наблюдения.
    @Volatile var observeLimitMs: Long = 600_000
    /**
     * Random per instance; rows stamped with it belong to this instance and are skipped by
     * recover.
     */
    val process: String = UUID.randomUUID().toString()

    val store: MealEstimateStore by lazy { MealEstimateStore(g.store) }

    val directory: File get() = File(g.context.noBackupFilesDir, "meal-estimate")

    /**
     * The same visit under a different dataset scope gets a separate key, so each can hold its own
     * active estimate.
     */
    fun visitKey(visit: String): String = "$visit|${datasetScope(g.store)}"

    fun bound(visit: String, known: String?): MealEstimateLocal? =
        store.bound(visitKey(visit), known)

    fun start(
        visit: String,
        role: String,
        title: String,
        text: String,
        photos: List<AuthorPhotoValue>,
    ): MealEstimateLocal {
        g.hold.check()
        // Role must be "meal" or "addition", and at most three photos are accepted.
        require(role in setOf("meal", "addition") && photos.size <= 3)
        require(title.length <= 120 && text.length <= 2000) { "Слишком длинное название или пояснение" }
        require(title.isNotBlank() || text.isNotBlank() || photos.isNotEmpty()) { "Добавьте пояснение или фото" }
        val key = visitKey(visit)
        // Only one active estimate is allowed per visit key.
        check(store.activeFor(key) == null) { "Оценка уже выполняется" }
        check(transport() != null) { "Нет подключения к серверу — запись можно сохранить вручную" }
        val id = UUID.randomUUID().toString()
        val language = MealEstimateStore.language()
        val dir = File(directory, id)
        dir.mkdirs()
        val images = JSONArray()
        try {
            photos.forEachIndexed { index, photo ->
                val original = g.authorFiles.available(photo)
                    ?: throw IllegalStateException("Оригинал фото недоступен")
                val jpeg = MealImages.derive(original)
                val out = File(dir, "$index.jpg")
                // Each JPEG is fsynced before its hash and size are recorded, so the row never
                // points at data that has not reached disk.
                FileOutputStream(out).use { it.write(jpeg); it.fd.sync() }
                images.put(json("sha256" to sha(jpeg), "bytes" to jpeg.size, "photo" to photo.file))
            }
            // The directory itself is synced too, so the new file entries survive a crash.
            syncDirectory(dir)
            val inputSig = MealEstimateStore.inputSig(role, language, title, text, photos.map { it.file })
            // The row is inserted as "sending" only after all files are durable, stamped with this
            // instance's process id.
            store.insert(MealEstimateLocal(
                id,
                key,
                role,
                language,
                title,
                text,
                images,
                inputSig,
                "sending",
                null,
                null,
                null,
                null,
                null,
                false,
                process,
                System.currentTimeMillis(),
            ))
        } catch (error: Exception) {
            // On any failure the partly written directory is removed, so no files are left without
            // a row.
            dir.deleteRecursively()
            throw error
        }
        // Launched after the insert because run reads the row back and returns if it is absent.
        launch(id)
        afterCommit?.invoke()
        // Re-read from the store, since the launched job may already have changed the status.
        return checkNotNull(store.get(id))
    }

    fun retry(id: String): Boolean {
        if (g.hold.reason() != null) return false
        // Only a "retryable" row can move; retry = true is then sent in the request body.
        val moved = store.move(id, setOf("retryable"), "sending", process = process, retry = true)
        if (moved) launch(id)
        return moved
    }

    /// Повторная отправка прерванной оценки.
    fun resend(id: String): Boolean {
        if (g.hold.reason() != null) return false
        val moved = store.move(id, setOf("interrupted"), "sending", process = process)
        if (moved) launch(id)
        return moved
    }

    /// Проверить состояние на сервере перед повтором.
    fun check(id: String): Boolean {
        if (g.hold.reason() != null) return false
        // Unlike resend, this asks the server for the existing request's state instead of posting
        // it again.
        val moved = store.move(id, setOf("interrupted"), "dispatching", process = process)
        if (moved) observe(id)
        return moved
    }

    fun cancel(id: String): Boolean {
        if (g.hold.reason() != null) return false
        // Only rows waiting on the user can be cancelled; a row that is being sent or polled stays
        // unchanged.
        val moved = store.move(id, setOf("interrupted", "retryable"), "cancelled")
        if (moved) clean(id)
        return moved
    }

    /// После перезапуска незавершённые оценки другого процесса переходят
    /// в переспрос статуса.
    fun recover() {
        if (g.hold.reason() != null) return
        store.unfinished().forEach { row ->
            if (running[row.id]?.isActive == true) return@forEach
            if (row.process == process) return@forEach
            store.move(row.id, setOf("sending", "dispatching"), "dispatching", process = process)
            observe(row.id)
        }
        cleanup()
    }

    fun cleanup() {
        // A directory is removed when its name matches no row or the row is in a terminal status.
        directory.listFiles()?.forEach { entry ->
            val row = store.get(entry.name)
            if (row == null || row.status in MealEstimateStore.TERMINAL) entry.deleteRecursively()
        }
    }

    private fun clean(id: String) {
        File(directory, id).deleteRecursively()
    }

    private fun launch(id: String) {
        // compute is atomic per key: an active job is kept and a new one starts only when none is
        // running.
        running.compute(id) { _, current -> if (current?.isActive == true) current else scope.launch { run(id) } }
    }

    private fun observe(id: String) {
        running.compute(id) { _, current -> if (current?.isActive == true) current else scope.launch { poll(id) } }
    }

    private fun body(row: MealEstimateLocal, writer: String): JSONObject {
        val jpegs = JSONArray()
        for (index in 0 until row.images.length()) {
            val bytes = File(File(directory, row.id), "$index.jpg").readBytes()
            // A file whose hash no longer matches the recorded one throws here; run turns this, or
            // a missing file, into "interrupted" with "derived_image_missing".
            check(sha(bytes) == row.images.getJSONObject(index).getString("sha256")) { "derived_image_changed" }
            jpegs.put(json("sha256" to sha(bytes), "jpeg" to Base64.encodeToString(bytes, Base64.NO_WRAP)))
        }
        return json(
            "kind" to "mealEstimate",
            "requestId" to row.id,
            "role" to row.role,
            "language" to row.language,
            "title" to row.title,
            "text" to row.text,
            "images" to jpegs,
            "retry" to row.retry,
            "writer" to writer,
        )
    }

    /// Отправка оценки: до трёх попыток с тем же телом при сетевых сбоях.
    private suspend fun run(id: String) {
        val row = store.get(id) ?: return
        if (row.status != "sending") return
        if (g.hold.reason() != null) return
        val writer = try {
            g.intentWriter()
        } catch (hold: ReplacementHold) {
            return
        } catch (error: Exception) {
            store.move(id, setOf("sending"), "interrupted", "context_changed")
            return
        }
        val body = try {
            body(row, writer)
        } catch (error: Exception) {
            store.move(id, setOf("sending"), "interrupted", "derived_image_missing")
            return
        }
        // At most three posts with the same body; after IOExceptions the waits are 1000 ms, then
        // 2000 ms, and a third failure gives "interrupted" with "status_unknown".
        repeat(3) { attempt ->
            try {
                val transport = transport() ?: throw IOException("not_connected")
                val response = transport.request("/v1/meals/estimates", body)
                if (dropNextResponse) {
                    dropNextResponse = false
                    throw IOException("acceptance_lost_reply")
                }
                handle(id, setOf("sending"), response)
                return
            } catch (error: HttpFault) {
                // The server rejected the request, so it is not retried.
                store.move(id, setOf("sending"), "failed", error.code)
                clean(id)   // терминальный статус — файлы запроса больше не нужны
                return
            } catch (error: IOException) {
                // Обрыв сети повторяется ограниченное число раз.
                if (attempt == 2) {
                    store.move(id, setOf("sending"), "interrupted", "status_unknown")
                    return
                }
                delay(1000L * (attempt + 1))
            }
        }
    }

    private suspend fun handle(id: String, from: Set<String>, result: JSONObject) {
        val state = result.optString("status")
        when (state) {
            "completed" -> { store.move(id, from + "dispatching", "completed", null, result); clean(id) }
            "retryable" -> store.move(id, from + "dispatching", "retryable", result.nullable("error"), retry = false)
            "unknown" -> { store.move(id, from + "dispatching", "unknown", result.nullable("error")); clean(id) }
            "dispatching" -> { store.move(id, from, "dispatching"); poll(id) }
            "failed" -> { store.move(id, from + "dispatching", "failed", result.nullable("error")); clean(id) }
            else -> store.move(id, from + "dispatching", "interrupted", "status_unknown")
        }
    }

    private suspend fun poll(id: String) {
        val started = System.nanoTime()
        var networkFaults = 0
        var step = 0
        while (true) {
            var outcome: JSONObject? = null
            var interrupted: String? = null
            try {
                val transport = transport() ?: throw IOException("not_connected")
                outcome = transport.request("/v1/meals/estimates/$id", null)
                // Only consecutive network faults count toward the limit of five.
                networkFaults = 0
            } catch (error: HttpFault) {
                when (error.status) {
                    // 404 means the server holds no request with this id.
                    404 -> interrupted = "not_sent"
                    else -> interrupted = error.code
                }
            } catch (error: IOException) {
                // Временный обрыв не прерывает переспрос до пятого сбоя подряд.
                if (++networkFaults >= 5) interrupted = "status_unknown" else outcome = null
            } catch (error: Exception) {
                // Cancellation is rethrown so stopping the coroutine is not recorded as an unknown
                // status.
                if (error is CancellationException) throw error
                interrupted = "status_unknown"
            }
            if (interrupted != null) {
                store.move(id, setOf("dispatching"), "interrupted", interrupted)
                return
            }
            // Any answer other than "dispatching" is final for polling and goes through handle.
            if (outcome != null && outcome.optString("status") != "dispatching") {
                handle(id, setOf("dispatching"), outcome)
                return
            }
            // Stops when the row left "dispatching" by another path, such as a status change made
            // in the store by other code.
            if (store.get(id)?.status != "dispatching") return  // отменено/разрешено во время ожидания
            // nanoTime is monotonic, so wall-clock changes do not affect the limit; dividing by
            // one million gives milliseconds.
            val elapsed = (System.nanoTime() - started) / 1_000_000
            if (elapsed >= observeLimitMs) {
                store.move(id, setOf("dispatching"), "interrupted", "still_running")
                return
            }
            // With the default list, the waits are 500, 1000, 1000, 2000, 3000, 5000 ms, and 5000
            // ms for every later step.
            delay(observeDelaysMs.getOrElse(step) { observeDelaysMs.last() })
            step += 1
        }
    }

    private fun syncDirectory(directory: File) {
        // Opening the directory read-only and calling fsync on it commits the directory entries
        // themselves, not only the file contents.
        val descriptor = Os.open(directory.path, OsConstants.O_RDONLY, 0)
        try {
            Os.fsync(descriptor)
        } finally {
            Os.close(descriptor)
        }
    }
}
