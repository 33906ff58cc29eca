/*
 * Caches per-account icon images in memory and as PNG files under one directory per account, each
 * named by the SHA-256 hex of the app string. icon() looks in memory, then on disk, and may start
 * a background refresh() depending on elapsed time and whether the lookup missed. refresh()
 * fetches the icon list, downloads entries whose stored hash differs or whose file is absent, and
 * verifies and decodes each one. It then writes each icon and its index entry through temporary
 * files, and bumps the changes counter once per pass that stored anything.
 */
package app.ralrevel.preview

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONException
import org.json.JSONObject

class ComputerIcons(
    private val root: File,
    private val account: () -> String?,
    private val list: () -> JSONObject,
    private val read: (String) -> ByteArray?,
    private val clock: () -> Long = { System.nanoTime() },
) {
    // Keyed "owner/key", so icons cached for one account are never returned for another.
    private val memory = ConcurrentHashMap<String, ImageBitmap>()
    private val generation = MutableStateFlow(0)
    private val running = AtomicBoolean(false)
    // Clock reading taken when the last refresh pass started; 0 means no pass has run yet.
    @Volatile private var checked = 0L
    @Volatile private var complete = false
    val changes: StateFlow<Int> get() = generation

    private fun directory(owner: String): File {
        // Keeps only letters, digits and '-', up to 64 chars: "ab c/.." becomes "abc", and an
        // owner with none of these maps to "none".
        val safe = owner.filter { it.isLetterOrDigit() || it == '-' }.take(64).ifEmpty { "none" }
        return File(root, safe)
    }

    // A missing or unreadable index yields an empty object, so refresh treats every listed icon as
    // not yet stored.
    private fun index(dir: File): JSONObject = runCatching {
        JSONObject(File(dir, "index.json").readText())
    }.getOrElse { JSONObject() }

    fun icon(app: String): ImageBitmap? {
        val owner = account() ?: return null
        val key = key(app)
        val scoped = "$owner/$key"
        // A memory hit still asks for a refresh, so cached icons get reloaded once the 30-minute
        // freshness window passes.
        memory[scoped]?.let {
            maybeRefresh(false)
            return it
        }
        val file = File(directory(owner), "$key.png")
        // Only files of 1 to 32768 bytes are decoded; empty or oversized files count as missing.
        val image = if (
            file.isFile && file.length() in 1..MAX_BYTES.toLong()
        ) runCatching {
            BitmapFactory.decodeFile(file.path)?.asImageBitmap()
        }.getOrNull() else null
        if (image != null) memory[scoped] = image
        maybeRefresh(image == null)
        return image
    }

    private fun maybeRefresh(missing: Boolean) {
        val elapsed = clock() - checked
        // The first call is always due. After that, at least 5 minutes must have passed, and then
        // a miss, an unfinished last pass or 30 minutes is enough. For example, after a complete
        // pass 10 minutes ago, a hit is not due but a miss is.
        val due = (checked == 0L || elapsed >= RETRY_NANOS) &&
            (checked == 0L || missing || !complete || elapsed >= FRESH_NANOS)
        // compareAndSet lets only one background refresh started here run at a time.
        if (!due || !running.compareAndSet(false, true)) return
        Thread({
            try {
                refresh()
            } catch (_: Exception) {
            } finally {
                running.set(false)
            }
        }, "computer-icons").start()
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class, JSONException::class)
    fun refresh(): Int {
        // Both are set before any work, so a pass that throws or returns early still counts for
        // retry timing and is left incomplete.
        checked = clock()
        complete = false
        val owner = account() ?: return 0
        val dir = directory(owner)
        val current = index(dir)
        val icons = list().getJSONArray("icons")
        // More than 4096 entries makes require throw IllegalArgumentException and aborts the pass.
        require(icons.length() <= MAX_ICONS) { "icon_list" }
        var changed = 0
        for (i in 0 until icons.length()) {
            val item = icons.getJSONObject(i)
            val digest = item.getString("key")
            val sha = item.getString("sha")
            // Both values must be 64 lowercase hex chars, which also limits digest to hex
            // characters before it is used as a file name.
            if (!keyRx.matches(digest) || !keyRx.matches(sha)) continue
            val file = File(dir, "$digest.png")
            if (current.optString(digest) == sha && file.isFile) continue
            val bytes = read(digest) ?: continue
            // The downloaded bytes must hash to the listed sha, or the entry is skipped.
            if (bytes.isEmpty() || bytes.size > MAX_BYTES || key(bytes) != sha) continue
            val bitmap = runCatching {
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
            }.getOrNull() ?: continue
            // If the account switched mid-pass, nothing more is written and the pass stays
            // incomplete. Counted changes are returned, but changes is not bumped.
            if (account() != owner) return changed
            dir.mkdirs()
            // Writing to a .new file and then renaming means the final name only ever receives a
            // fully written file. If renaming fails, the target is deleted and the rename retried
            // once, and a second failure throws IllegalStateException.
            val tmp = File(dir, "$digest.png.new")
            tmp.writeBytes(bytes)
            if (!tmp.renameTo(file)) {
                file.delete()
                check(tmp.renameTo(file)) { "icon_store" }
            }
            // The index is rewritten after each stored icon, so an interrupted pass keeps the
            // icons it already stored.
            current.put(digest, sha)
            val meta = File(dir, "index.json.new")
            meta.writeText(current.toString())
            if (!meta.renameTo(File(dir, "index.json"))) {
                File(dir, "index.json").delete()
                meta.renameTo(File(dir, "index.json"))
            }
            memory["$owner/$digest"] = bitmap
            changed += 1
        }
        complete = true
        if (changed > 0) generation.value += 1
        return changed
    }

    @Throws(NoSuchAlgorithmException::class)
    private fun key(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256")
        .digest(bytes).joinToString("") { "%02x".format(it) }

    companion object {
        private val keyRx = Regex("^[0-9a-f]{64}$")
        const val MAX_BYTES = 32 * 1024
        const val MAX_ICONS = 4096
        /**
         * 5 minutes expressed in nanoseconds, matching the System.nanoTime default clock.
         */
        const val RETRY_NANOS = 5L * 60L * 1000L * 1000L * 1000L
        /**
         * 30 minutes in nanoseconds.
         */
        const val FRESH_NANOS = 30L * 60L * 1000L * 1000L * 1000L
        @Volatile var shared: ComputerIcons? = null
        fun key(app: String): String = MessageDigest.getInstance("SHA-256")
            .digest(app.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
