/*
 * Keeps crash reports as JSON files in the app's files directory and bundles them for export.
 * install wraps the current default uncaught-exception handler. Any uncaught error is then written
 * by record before it is passed to the earlier handler, or the process is ended if there is none.
 * record and export share the crash-reports directory. record trims it to the eight newest files,
 * and export also adds recent process-exit reasons on Android R and later.
 */
package app.ralrevel.preview

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.Process
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.time.Instant
import java.util.UUID
import kotlin.system.exitProcess

internal class CrashJournal(private val context: Context) {
    /**
     * Recomputed on every access, so the directory is recreated by mkdirs if it was deleted.
     */
    private val directory: File get() = File(context.filesDir, "crash-reports").apply { mkdirs() }

    fun install() {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // Avoid stacking journal handlers when installed more than once.
        val delegate = when {
            previous is Handler && previous.delegate != null -> previous.delegate
            else -> previous
        }
        Thread.setDefaultUncaughtExceptionHandler(Handler(this, delegate))
    }

    /**
     * Locks this journal instance, so crashes on several threads write their reports one at a
     * time.
     */
    @Synchronized
    fun record(stage: String, failure: Throwable) {
        // Any failure while building or writing the report is swallowed, so record does not throw
        // back into the crash handler.
        runCatching {
            val report = JSONObject()
                .put("time", Instant.now().toString())
                .put("version", "0.2.30")
                .put("stage", stage)
                .put("sdk", Build.VERSION.SDK_INT)
                .put("errors", JSONArray())
            // Walks at most six links of the cause chain. seen stops a cyclic chain: A caused by B
            // caused by A records A and B only, after which current stops changing and the
            // remaining iterations do nothing.
            val seen = mutableSetOf<Throwable>()
            var current: Throwable? = failure
            repeat(6) {
                val error = current
                if (error != null && seen.add(error)) {
                    // Each entry keeps the class name and at most 40 frames, formatted as
                    // Class.method(File:line).
                    report.getJSONArray("errors").put(
                        JSONObject()
                            .put("type", error.javaClass.name)
                            .put("frames", JSONArray(error.stackTrace.take(40).map {
                                "${it.className}.${it.methodName}(${it.fileName}:${it.lineNumber})"
                            }))
                    )
                    current = error.cause
                }
            }
            // The millisecond prefix plus a random UUID keeps names distinct even for two reports
            // in the same millisecond.
            val target = File(directory, "${System.currentTimeMillis()}-${UUID.randomUUID()}.json")
            target.writeText(report.toString())
            // Keep only the eight newest reports.
            directory.listFiles().orEmpty().sortedByDescending { it.lastModified() }.drop(8).forEach { it.delete() }
        }
    }

    fun export(): String {
        val result = JSONObject().put("version", "0.2.30").put("sdk", Build.VERSION.SDK_INT)
        val reports = JSONArray()
        directory.listFiles().orEmpty().sortedByDescending { it.lastModified() }.take(8).forEach {
            // A file that fails to read or parse is skipped instead of aborting the whole export.
            runCatching { reports.put(JSONObject(it.readText())) }
        }
        result.put("reports", reports)
        // getHistoricalProcessExitReasons exists only from API 30 (R), hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // If the service lookup or the query fails, processExits is left out of the result.
            runCatching {
                val manager = context.getSystemService(ActivityManager::class.java)
                val exits = JSONArray()
                // pid 0 asks for every process of the package, capped at eight records.
                manager!!.getHistoricalProcessExitReasons(context.packageName, 0, 8).forEach { reason ->
                    exits.put(
                        JSONObject()
                            .put("time", Instant.ofEpochMilli(reason.timestamp).toString())
                            .put("reason", reason.reason)
                            .put("status", reason.status)
                            .put("pssKb", reason.pss)
                            .put("rssKb", reason.rss)
                    )
                }
                result.put("processExits", exits)
            }
        }
        return result.toString(2)
    }

    private class Handler(
        val journal: CrashJournal,
        val delegate: Thread.UncaughtExceptionHandler?,
    ) : Thread.UncaughtExceptionHandler {
        override fun uncaughtException(thread: Thread, error: Throwable) {
            journal.record("uncaught", error)
            // With no earlier handler, the process is killed so the app does not keep running
            // after an uncaught error.
            delegate?.uncaughtException(thread, error) ?: run {
                Process.killProcess(Process.myPid())
                exitProcess(10)
            }
        }
    }
}
