/*
 * Keeps a settings draft in a single file capped at 16 MiB and caches the last text read or saved.
 * Every method is synchronized on the instance, so cache updates stay in step with file access.
 * Saving null deletes the file and caches null.
 */
package app.ralrevel.preview

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

class SettingsDrafts(private val file: File) {
    /**
     * cacheWarm becomes true once a read or save completes or a missing file is seen.
     */
    private var cacheWarm: Boolean = false
    private var cachedValue: String? = null

    @Synchronized
    internal fun isCacheWarm(): Boolean { return cacheWarm }

    @Synchronized
    internal fun peekCached(): String? { return cachedValue }

    // An unreadable draft counts as present so it is not silently discarded.
    @Synchronized
    fun exists(): Boolean { if (!file.exists()) { cacheWarm = true; cachedValue = null; return false }; return runCatching { read() }.fold({ it!=null && hasUnsavedSettingsDraftRaw(it) }) { true } }

    /**
     * A file over 16 MiB throws before any text is read.
     */
    @Synchronized
    fun read(): String? { if (!file.exists()) { cacheWarm = true; cachedValue = null; return null }; check(file.length() <= 16 * 1024 * 1024) { "settings_draft_bytes" }; return file.readText().also { cachedValue = it; cacheWarm = true } }

    // Writes to a sibling ".new" file, syncs it and atomically moves it over the draft.
    @Synchronized
    fun save(value: String?) { if (value == null) { file.delete(); cachedValue = null; cacheWarm = true; return }; val bytes = value.toByteArray(); require(bytes.size <= 16 * 1024 * 1024) { "settings_draft_bytes" }; file.parentFile!!.mkdirs(); val tmp = File(file.path + ".new"); tmp.outputStream().use { it.write(bytes); it.fd.sync() }; Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); cachedValue = value; cacheWarm = true }
}
