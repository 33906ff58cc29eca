/*
 * Finishes a staged backup: it builds family data from the staged archive entries, writes a
 * manifest that records its own size, appends the manifest as the final entry, and then moves the
 * journal through the "validate", "release" and "ready" states. finish reads the staged
 * central-directory records. It feeds page entries, then external entries, into an ArchiveIndex,
 * and summarises the per-listing preparation files. It writes the manifest twice and commits the
 * output. validateStaging and release each need the state set by the step before, and each step
 * saves the journal after it changes that state.
 */
package app.ralrevel.preview

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.time.Instant

internal fun BackupEngine.finish(j: BackupJournal) {
    status("finish")
    val root = staging(j)
    open(j).use { out ->
        val families = ArchiveFile(partial(j)).use { archive -> ArchiveIndex(
            File(root, "families"),
            openDb,
            contract()
        ).use { index ->
            BufferedInputStream(File(root, "cd.bin").inputStream(), 8_192).use { input ->
                ZipStrict.readRecords(
                    input,
                    j.directoryLength
                )
            }.let { rows ->
                rows.filter { it.name.startsWith("pages/") }.forEachIndexed { global, row ->
                    index.addPage(
                        global,
                        j.pages,
                        BackupValidator.readPage(archive, row).first,
                        j.id,
                        j.h!!
                    )
                }
                // External entries are indexed after every page, in central-directory order.
                rows.filter { it.name.startsWith("external/") }
                    .forEach { index.addExternalEntry(archive, it) }
            }
            index.families()
        } }
        val preparations = BackupPreparations.summary(listing(j).map { (uuid, _) ->
            BackupPreparations.check(
                parseJson(File(root, "prep-$uuid.json").readBytes()),
                j.h!!.toLong()
            )
        })
        val manifest = File(root, "manifest.json")
        val exportedAt = Instant.ofEpochMilli(now().toLong()).toString()
        // The count includes the manifest entry itself, and the first pass uses a one-digit
        // placeholder "0" for the total.
        var size = writeManifest(j, manifest, families, preparations, out.count + 1, "0", exportedAt)
        var total = out.unpacked + size
        // The manifest states its own unpacked total, so repeat until the total's digit count is stable.
        while (true) {
            val expectedLength = total.toString().length
            // This removes the placeholder's single digit and adds the real digit count. For
            // example, with unpacked=995 and size=3, total=998 gives required=1000. That gives
            // 1001 on the next pass, which is then stable.
            val required = out.unpacked + size - 1L + expectedLength
            if (required == total) break
            total = required
        }
        // The total is written as a JSON string, so only its digits change the file size compared
        // with the first pass.
        size = writeManifest(j, manifest, families, preparations, out.count + 1, total.toString(), exportedAt)
        // If the second write does not land exactly on the predicted total, the size claim would
        // be false, so the job fails the same way as when the format limit is exceeded.
        if (out.unpacked + size != total || total > BackupFormat.UNPACKED_BYTES) throw BackupFault("manifest_limit")
        val pending = FileInputStream(manifest).use {
            out.write("manifest.json", it, true, BackupFormat.MANIFEST_BYTES)
        }
        // The manifest is committed last, so it follows every data entry counted in its totals.
        out.commit(pending)
        val resultBytes = out.finish()
        j.families = families
        j.preparations = preparations
        j.resultBytes = resultBytes
        j.count = out.count
        j.unpacked = out.unpacked
        // The job continues in validateStaging.
        j.state = "validate"
    }
    save(j)
}

/**
 * Streams the manifest JSON by hand through a writer capped at MANIFEST_BYTES, syncs it to disk,
 * and returns its length in bytes.
 */
private fun BackupEngine.writeManifest(
    j: BackupJournal,
    target: File,
    families: LinkedHashMap<String, Any?>,
    preparations: LinkedHashMap<String, Any?>,
    count: Int,
    unpackedText: String,
    exportedAt: String
): Long {
    FileOutputStream(target).use { file ->
        val out = BoundedWrite(file.buffered(65_536), BackupFormat.MANIFEST_BYTES)
        fun raw(value: String) = out.write(value.toByteArray(Charsets.UTF_8))
        fun string(value: String) = out.write(backupJsonText(value))
        // Any key except the first one in an object is preceded by a comma.
        fun member(key: String, first: Boolean = false) {
            if (!first) {
                raw(",")
            }
            string(key)
            raw(":")
        }
        raw("{")
        member("format", true); string("ralrevel-user-export"); member("version"); raw("2")
        member("profile"); string("typed-parent-order-v1"); member("exporter"); raw("{")
        member("app", true); string(appName); member("version"); string(
        appVersion
    )
        raw("}"); member("exportedAt"); string(exportedAt); member("owner"); string(j.context.owner)
        member("snapshot"); raw("{"); member("id", true); string(j.id); member("h"); string(
        j.h!!
    )
        member("capturedAt"); string(j.capturedAt!!); member("pages")
        raw(j.pages.toString()); member("manifestSha"); string(j.manifestSha!!)
        raw("}")
        member("confirmed"); string("Server-acknowledged canonical diary data through head ${j.h} at ${j.capturedAt}; unconfirmed local device changes are not included.")
        member("limits"); raw("{"); member("unpackedBytes", true); raw("8589934592")
        member("photoBytes"); raw("20971520"); member("objectBytes")
        raw("268435456")
        member("entries"); raw("100001"); member("pageBytes")
        raw("2097152")
        member("manifestBytes"); raw("33554432"); raw("}")
        member("families"); out.write(backupJsonText(families)); member("preparations"); out.write(
        backupJsonText(preparations)
    )
        member("excluded"); raw("["); BackupFormat.EXCLUDED.forEachIndexed { index, value ->
            if (index > 0) raw(
                ","
            ); string(value)
        }; raw("]")
        member("entries"); raw("[")
        File(
            staging(j),
            "inventory.jsonl"
        ).bufferedReader().use { rows ->
            var index = 0
            while (true) {
                val row = rows.readLine() ?: break;
                // Each inventory line is copied verbatim as one array element, so every line must
                // already be a complete JSON value.
                if (index++ > 0) raw(","); raw(row)
            }
        }
        raw("]"); member("totals"); raw("{"); member(
        "entries",
        true
    ); raw(count.toString()); member("unpackedBytes"); string(unpackedText); raw("}"); raw("}")
        // The file is flushed and synced before it is closed, so target.length() reports the full
        // written size.
        out.flush(); file.fd.sync()
    }
    return target.length()
}

internal fun BackupEngine.validateStaging(j: BackupJournal) {
    status("validate")
    val result = BackupValidator.validate(
        partial(j),
        File(staging(j), "validation"),
        openDb,
        contract()
    ) { cancelled }
    // The failure code from the validator becomes part of the fault name.
    if (!result.ok) throw BackupFault("validation_${result.code}")
    j.resultSha = result.fileSha; j.resultBytes = result.fileBytes; j.state =
        "release"; save(j); probe?.invoke("validated")
}

internal fun BackupEngine.release(j: BackupJournal) {
    status("release")
    addPending(j)
    j.releaseConfirmed = retryReleases(j.context, j.id)
    // Everything in staging except the archive itself is removed once the release result is
    // recorded.
    staging(j).listFiles().orEmpty().forEach {
        if (it.name != "partial.zip") it.deleteRecursively()
    }
    j.state = "ready"
    save(j)
    status("ready")
}
