/*
 * Runs a read-only health check of the local diary store and turns the result into screen text.
 * run works through stages in a fixed order (SQLite quick_check, foreign_key_check, a paged walk
 * over verified file rows whose revision matches their entity, then outbox counts), reporting each
 * stage name through onStep and checking for cancellation between them. sha256 is the streaming
 * digest run applies to files that fit the hash budget. lines renders the resulting
 * LocalCheckReport as English or Russian sentences.
 */
package app.ralrevel.preview

import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlin.coroutines.coroutineContext

object LocalDiaryCheck {
    /**
     * Caps how many file rows one run examines; once reached, filesMore tells whether any rows
     * were left unchecked.
     */
    const val FILE_LIMIT = 2000
    /**
     * Total bytes one run may hash across all files: 64 shl 20 = 67,108,864 bytes, i.e. 64 MiB.
     */
    const val HASH_BYTES = 64L shl 20
    const val PAGE = 200

    /** Structure, references, file presence with cheap checks first, and
     *  byte-bounded SHA-256 spending. Read-only over the database. */
    suspend fun run(
        g: PreviewGraph,
        onStep: (String) -> Unit = {},
    ): LocalCheckReport = withContext(Dispatchers.IO) {
        val store = g.store
        onStep("structure")
        // quick_check(20) returns up to 20 problem rows, or a single "ok" row, which is why
        // structureOk later requires exactly listOf("ok").
        val structure = store.query("PRAGMA quick_check(20)").use { c ->
            buildList { while (c.moveToNext()) add(c.getString(0)) }
        }
        coroutineContext.ensureActive()
        onStep("references")
        var references = 0
        // Counting stops at 100 violations, so 100 means "at least 100" and lines adds a "+" to
        // it.
        store.query("PRAGMA foreign_key_check").use { c ->
            while (c.moveToNext() && references < 100) references++
        }
        coroutineContext.ensureActive()
        onStep("files")
        var files = 0
        var missing = 0
        var wrongSize = 0
        var hashed = 0
        var hashedBytes = 0L
        var wrongHash = 0
        var filesMore = false
        // Keyset cursor holding the last id blob of the previous page; since pages are ordered by
        // f.id, "f.id>?" resumes where the last page ended without using OFFSET.
        var after: ByteArray? = null
        while (files < FILE_LIMIT) {
            // The first page binds only the limit, while later pages bind the cursor and then the
            // limit, matching the order of the placeholders.
            val page = store.query(
                "SELECT f.id,f.sha,f.bytes FROM file_object f " +
                    "JOIN entity e ON e.id=f.id AND e.rev=f.rev " +
                    "JOIN file_progress p ON p.id=f.id AND p.verified=1" +
                    (if (after == null) "" else " WHERE f.id>?") +
                    " ORDER BY f.id LIMIT ?",
                *(if (after == null) arrayOf(PAGE) else arrayOf(after, PAGE)),
            ).use { c ->
                buildList {
                    while (c.moveToNext()) add(Triple(c.getBlob(0), c.getString(1), c.getLong(2)))
                }
            }
            if (page.isEmpty()) break
            for ((id, digest, bytes) in page) {
                coroutineContext.ensureActive()
                // Hitting the limit with rows still left in this page proves more exist, so
                // filesMore is set without a count query.
                if (files >= FILE_LIMIT) { filesMore = true; break }
                files++
                val file = File(g.directory, uuid(id) + ".bin")
                if (!file.isFile) { missing++; continue }
                // Missing or wrongly sized files are counted once and skipped before hashing, so
                // they never use up hash budget.
                if (file.length() != bytes) { wrongSize++; continue }
                // Digest only while the whole file fits the remaining hash budget.
                if (hashedBytes + bytes <= HASH_BYTES) {
                    // An oversized file is skipped rather than ending hashing; with 60 MiB already
                    // used, a 5 MiB file is not hashed but a later 3 MiB file still is.
                    hashed++
                    if (!sha256(file).equals(digest, ignoreCase = true)) wrongHash++
                    hashedBytes += bytes
                }
            }
            // The cursor moves even after an early break; the outer loop then ends because files
            // has reached FILE_LIMIT.
            after = page.last().first
            // A short page means no rows remain, which saves one empty query.
            if (page.size < PAGE) break
        }
        // Exactly FILE_LIMIT rows were read with no leftover row seen (for example, ten full pages
        // of 200), so a count over the same joins decides whether more exist.
        if (!filesMore && files >= FILE_LIMIT)
            filesMore = store.scalar(
                "SELECT count(*) FROM file_object f " +
                    "JOIN entity e ON e.id=f.id AND e.rev=f.rev " +
                    "JOIN file_progress p ON p.id=f.id AND p.verified=1",
            ) > files
        coroutineContext.ensureActive()
        onStep("queue")
        // Outbox rows still to be sent; the states counted next are shown as needing the user's
        // decision.
        val waiting = store.scalar("SELECT count(*) FROM outbox WHERE state IN ('prepared','accepted')")
        val attention = store.scalar("SELECT count(*) FROM outbox WHERE state IN ('conflict','retired')")
        LocalCheckReport(
            structure = structure,
            structureOk = structure == listOf("ok"),
            references = references,
            files = files,
            filesMore = filesMore,
            missing = missing,
            wrongSize = wrongSize,
            hashed = hashed,
            hashedBytes = hashedBytes,
            wrongHash = wrongHash,
            waiting = waiting,
            attention = attention,
            hydrated = g.replicaHydrated,
            notLoaded = g.missingFiles,
        )
    }

    /** Stream SHA-256 hex of a file without holding it in memory; every
     *  buffer read is a cancellation point. */
    suspend fun sha256(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                // Cancellation is checked before each 64 KiB read, so a large file can be
                // abandoned partway through.
                coroutineContext.ensureActive()
                val read = input.read(buffer)
                if (read < 0) break
                md.update(buffer, 0, read)
            }
        }
        // Lowercase hex with two characters per byte; run compares this against the stored sha
        // ignoring case.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /** Plain-language lines for the screen. */
    fun lines(r: LocalCheckReport, english: Boolean): List<String> = buildList {
        add(
            if (r.clean) if (english) "No damage found in what was checked." else "В проверенном повреждений не найдено."
            else if (english) "Problems found — see the lines below. Nothing was changed."
            else "Найдены проблемы — см. строки ниже. Ничего не изменено.",
        )
        // A failed structure check shows at most its first three messages, joined and cut to 300
        // characters.
        add(
            if (r.structureOk) if (english) "Database structure: in order." else "Структура базы дневника: в порядке."
            else (if (english) "Database structure: " else "Структура базы дневника: ") +
                r.structure.take(3).joinToString("; ").take(300),
        )
        add(
            if (r.references == 0) if (english) "References between records: in order." else "Ссылки между записями: в порядке."
            else (if (english) "Broken references between records: " else "Нарушенных ссылок между записями: ") +
                r.references + (if (r.references >= 100) "+" else ""),
        )
        add(
            (if (english) "Photos checked: " else "Проверено фотографий: ") + r.files +
                (if (r.filesMore) (if (english) " (the first " else " (первые ") + FILE_LIMIT + (if (english) "; there are more)" else "; есть ещё)") else "") +
                (if (english) "; missing: " else "; отсутствует: ") + r.missing +
                (if (english) ", wrong size: " else ", неверный размер: ") + r.wrongSize +
                (if (english) "; checksum verified for " else "; контрольная сумма сверена у ") + r.hashed +
                (if (english) ", mismatched: " else ", не совпала: ") + r.wrongHash + ".",
        )
        add((if (english) "Waiting to be sent: " else "Ожидает отправки: ") + r.waiting +
            (if (english) "; need your decision: " else "; требует вашего решения: ") + r.attention + ".")
        // Three outcomes: fully hydrated with no missing files, hydrated with photos still to
        // load, or no hydrated replica at all.
        add(
            if (r.hydrated && r.notLoaded == 0L)
                if (english) "The diary and its photos are completely on this phone." else "Дневник и фотографии полностью на этом телефоне."
            else if (r.hydrated)
                (if (english) "The diary is loaded; photos still to load: " else "Дневник загружен; фотографий ещё к загрузке: ") + r.notLoaded + "."
            else
                if (english) "The diary of this phone is kept locally (no completed server copy to compare with)."
                else "Дневник этого телефона ведётся локально (загруженной серверной копии для сверки нет).",
        )
    }
}
