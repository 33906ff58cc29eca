/*
 * Checks a backup archive end to end and reports the result as a BackupValidation instead of
 * throwing. The zip directory is checked first for names, duplicates, sizes and order. Then
 * manifest.json is streamed so that every other entry's declared kind, size and hash is recorded
 * in an ArchiveIndex. Each remaining entry is then read in directory order. Its actual hash is
 * compared with the declared one, and pages, server manifest and preparation data are
 * cross-checked against each other. Finally the object references, families and preparation
 * summaries are compared with what the manifest claims.
 */
package app.ralrevel.preview

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.util.concurrent.CancellationException

object BackupValidator {
  fun validate(
    path: File,
    scratch: File,
    openDb: (File) -> IndexDb,
    contract: WireContract,
    cancelled: () -> Boolean = { false },
  ): BackupValidation {
    var entries = 0L; var unpacked = 0L; var length = 0L; var archiveSha: String? = null
    var checksum: String? = null; var capturedAt: String? = null; var export: String? = null
    var families: LinkedHashMap<String, Any?>? = null; var objectCount = 0L; var manifestVersion = 0
    var preparations: LinkedHashMap<String, Any?>? = null
    // Reads the counters as they stand when called, so a rejected archive still reports how far
    // checking got, for example the entry count and unpacked total.
    fun invalid(code: String) = BackupValidation(
      false, code, entries, unpacked, length, archiveSha, checksum, capturedAt, export, families,
      objectCount, manifestVersion,
    )
    val file = try { ArchiveFile(path) } catch (_: IOException) { return invalid("archive_unreadable") }
    try {
      length = try { file.length } catch (_: IOException) { return invalid("archive_unreadable") }
      // Only the first component of the directory result is used, the list of entries.
      val (listed) = ZipStrict.readDirectory(file, 100001, 31300313L)
      entries = listed.size.toLong()
      val pathsSeen = HashSet<String>()
      for (entry in listed) {
        // Names are checked against the format pattern before anything else, because kindOf and
        // the substring offsets below rely on this shape.
        if (!BackupFormat.NAMES.matches(entry.name)) throw BackupFault("entry_name")
        if (!pathsSeen.add(entry.name)) throw BackupFault("entry_duplicate")
        unpacked += entry.size
        val limit = when (BackupFormat.kindOf(entry.name)) {
          "manifest" -> 33554432L
          "preparation" -> 1048576L
          "preparationPart" -> 65536L
          "page" -> 2097152L
          "serverManifest" -> 33554432L
          else -> 268435456L
        }
        if (entry.size > limit) throw BackupFault("entry_limit")
      }
      pathsSeen.clear()
      // The unpacked total is compared after the loop, so a single oversized entry is reported as
      // entry_limit rather than unpacked_limit.
      if (unpacked > 8589934592L) throw BackupFault("unpacked_limit")
      // Fixing server-manifest.json first is what lets the per-entry loop use export, checksum and
      // serverManifest without null checks on pages and preparations. If the listing is empty,
      // last() throws and the RuntimeException handler reports archive_invalid.
      if (listed.last().name != "manifest.json" || listed[0].name != "server-manifest.json") throw BackupFault("entry_order")
      val pageEntries = listed.filter { it.name.startsWith("pages/") }
      // Pages must appear in ordinal order with no gaps, matching pagePath(0), pagePath(1) and so
      // on.
      pageEntries.forEachIndexed { index, entry -> if (entry.name != BackupFormat.pagePath(index)) throw BackupFault("page_inventory") }
      // Everything between the server manifest and the last page must be a page.
      val pagesComplete = if (pageEntries.isEmpty()) 0 else listed.indexOf(pageEntries.last())
      // Example: for [server-manifest, pages/0, pages/1, x, manifest], pagesComplete is 2.
      // Dropping index 0 and taking two entries covers exactly both pages, so nothing else can sit
      // between them.
      listed.drop(1).take(pagesComplete).forEach { if (!it.name.startsWith("pages/")) throw BackupFault("entry_order") }
      ArchiveIndex(scratch, openDb, contract).use { index ->
        val manifest = manifest(file, listed, index, unpacked)
        manifestVersion = manifest.version
        // A version-1 manifest cannot carry preparation entries at all.
        if (manifestVersion == 1 && listed.any { it.name.startsWith("preparations/") }) throw BackupFault("manifest_format")
        var serverManifest: ServerManifest? = null
        val descriptors = HashMap<String, BackupPreparations.Checked>()
        val partsSeen = HashSet<String>()
        val partPrefixes = HashMap<String, Int>()
        // The manifest is skipped here because manifest() already consumed it. Every other entry
        // was registered there by position, which is why declared() is never null.
        for (entry in listed.dropLast(1)) {
          if (cancelled()) throw CancellationException("cancelled")
          val expected = index.declared(entry.name)!!
          val actual = when (BackupFormat.kindOf(entry.name)) {
            "page" -> {
              // Characters 6 to 11, after the "pages/" prefix, give the page ordinal.
              val ordinal = entry.name.substring(6, 12).toInt()
              val (bytes, hash) = readPage(file, entry)
              if (hash != index.pageHashAt(ordinal)) throw BackupFault("page_hash")
              // The page is only indexed when its hash matches the declared one. A mismatch falls
              // through to the entry_hash check below.
              if (hash == expected) index.addPage(ordinal, serverManifest!!.pages, bytes, export!!, checksum!!)
              hash
            }
            "serverManifest" -> {
              val stream = ZipStrict.open(file, entry)
              serverManifest = ServerManifests.read(stream, index::pageHash)
              val hash = stream.finish()
              val descriptor = serverManifest.descriptor
              export = descriptor["id"] as? String
              checksum = descriptor["h"] as? String
              capturedAt = descriptor["capturedAt"] as? String
              if (!(serverManifest.profile == "typed-parent-order-v1" && descriptor["purpose"] == "export" &&
                  descriptor["status"] == "ready" && BackupFormat.isUuid(export) && BackupFormat.isInt64(checksum) && capturedAt != null) ||
                jIntOrNull(descriptor["pages"]) != serverManifest.pages
              ) throw BackupFault("server_manifest")
              if (serverManifest.pageHashesSha != descriptor["manifestSha"]) throw BackupFault("server_manifest_hash")
              if (pageEntries.size != serverManifest.pages) throw BackupFault("page_inventory")
              // A preparations list in the server manifest is required exactly when the manifest
              // is version 2.
              if ((serverManifest.preparations != null) != (manifestVersion == 2)) throw BackupFault("server_manifest")
              val snapshot = manifest.snapshot
              if (snapshot["id"] != export || snapshot["h"] != checksum || snapshot["capturedAt"] != capturedAt ||
                jIntOrNull(snapshot["pages"]) != serverManifest.pages || snapshot["manifestSha"] != serverManifest.pageHashesSha
              ) throw BackupFault("manifest_snapshot")
              hash
            }
            "preparation" -> {
              // "preparations/<job>.json"
              val jobId = entry.name.substring(13, entry.name.length - 5)
              val declaredPrepared = serverManifest!!.preparations!!.firstOrNull { it.first == jobId }
              // Each tuple holds job id, header hash and byte size. An unlisted header, or one
              // with a different size, is rejected before it is read.
              if (declaredPrepared == null || declaredPrepared.third != entry.size) throw BackupFault("preparation_unlisted")
              val (bytes, hash) = readSmall(file, entry, 1048576L)
              if (hash != declaredPrepared.second) throw BackupFault("preparation_header_identity")
              val json = try {
                parseJson(bytes)
              } catch (_: BackupFault) {
                throw BackupFault("preparation_header_json")
              }
              val checked = BackupPreparations.check(json, checksum!!.toLong())
              if (checked.job != jobId) throw BackupFault("preparation_header_job")
              descriptors[jobId] = checked
              hash
            }
            "preparationPart" -> {
              // "preparations/<36-char job id>/.../<3-digit ordinal>.json"
              val jobId = entry.name.substring(13, 49)
              // Takes the three characters just before ".json" as the part ordinal.
              val ordinal = entry.name.substring(entry.name.length - 8, entry.name.length - 5).toInt()
              // A part must come after its job's header in the directory, because the header is
              // what defines which parts exist.
              val descriptor = descriptors[jobId] ?: throw BackupFault("preparation_entry_order")
              val part = descriptor.prepared.firstOrNull { it.ordinal == ordinal } ?: throw BackupFault("preparation_unexpected_entry")
              val previous = partPrefixes[jobId]
              // Ordinals within one job must strictly increase. For example, 002 after 005 fails,
              // and a repeated ordinal also fails.
              if (previous != null && previous >= ordinal) throw BackupFault("preparation_entry_order")
              partPrefixes[jobId] = ordinal
              val (bytes, hash) = readSmall(file, entry, 65536L)
              BackupPreparations.checkPart(part, bytes)
              partsSeen.add(entry.name)
              hash
            }
            "externalEntity", "externalMetric" -> index.addExternalEntry(file, entry)
            else -> ZipStrict.open(file, entry).finish()
          }
          if (actual != expected) throw BackupFault("entry_hash")
          index.actual(entry.name, actual)
        }
        // Runs after every entry is indexed, so references can point at objects found in any
        // entry.
        index.checkReferences(cancelled)
        index.checkObjects()
        objectCount = index.objectCount.toLong()
        families = index.families()
        if (!jsonEquals(families, manifest.families)) throw BackupFault("manifest_families")
        if (manifestVersion == 2) {
          val summaries = ArrayList<BackupPreparations.Checked>()
          // Walks the server manifest's job list, so a job with no header entry is caught here
          // rather than in the loop.
          for ((jobId) in serverManifest!!.preparations!!) {
            val descriptor = descriptors[jobId] ?: throw BackupFault("preparation_header_missing")
            descriptor.prepared.forEach { part ->
              if (!partsSeen.contains(BackupPreparations.partPath(jobId, part.ordinal))) throw BackupFault("preparation_part_missing")
            }
            // A job that names a previous report must refer to an indexed object of kind
            // savedReport.
            descriptor.previous?.let { if (!index.hasKind(it, "savedReport")) throw BackupFault("preparation_previous") }
            summaries.add(descriptor)
          }
          preparations = BackupPreparations.summary(summaries)
          if (!jsonEquals(preparations, manifest.preparations)) throw BackupFault("manifest_preparations")
        }
      }
      // The whole-archive hash is taken only after every other check has passed, with the index
      // already closed.
      archiveSha = sha(file)
      return BackupValidation(
        true, null, entries, unpacked, length, archiveSha, checksum, capturedAt, export, families,
        objectCount, manifestVersion, preparations,
      )
    } catch (fault: BackupFault) {
      // Each BackupFault becomes a failed result carrying its code.
      return invalid(fault.code)
    } catch (cancel: CancellationException) {
      // This handler must come before the RuntimeException one. CancellationException is a
      // RuntimeException, and without this order cancellation would be reported as archive_invalid
      // instead of propagating.
      throw cancel
    } catch (_: IOException) {
      return invalid("archive_unreadable")
    } catch (_: RuntimeException) {
      return invalid("archive_invalid")
    } finally {
      // The archive is closed on every path, including the early returns from the inner try
      // expressions.
      file.close()
    }
  }

  fun sha(f: ArchiveFile): String {
    val digest = MessageDigest.getInstance("SHA-256")
    // Reads the raw archive bytes from offset 0 to the end, not any decompressed entry.
    val stream = f.region(0, f.length)
    val buffer = ByteArray(64 * 1024)
    while (true) {
      val read = stream.read(buffer)
      if (read < 0) break
      digest.update(buffer, 0, read)
    }
    return hexOf(digest.digest())
  }

  private fun manifest(
    file: ArchiveFile,
    entries: List<ZipEntryInfo>,
    index: ArchiveIndex,
    unpacked: Long,
  ): ManifestFacts {
    val input = ZipStrict.open(file, entries.last())
    val tokens = JsonTokens(input)
    // The manifest is parsed token by token, so only the entries array is streamed and every other
    // value goes through smallValue.
    if (tokens.next() != JTok.START_OBJECT) throw BackupFault("manifest_format")
    val keys = listOf("format", "version", "profile", "exporter", "exportedAt", "owner", "snapshot", "confirmed", "limits", "families", "excluded", "entries", "totals")
    val names = HashSet<String>()
    val root = HashMap<String, Any?>()
    var declared = 0
    while (tokens.next() == JTok.NAME) {
      val name = tokens.text
      // Each top-level key may occur once. Only the listed keys and "preparations" are accepted.
      if (!names.add(name) || name !in keys && name != "preparations") throw BackupFault("manifest_format")
      if (name != "entries") { root[name] = tokens.smallValue(); continue }
      if (tokens.next() != JTok.START_ARRAY) throw BackupFault("manifest_inventory")
      while (tokens.peekKind() != JTok.END_ARRAY) {
        // Each inventory record is limited to 4096 through smallValue. Records are matched to
        // directory entries by position, never by lookup.
        val record = jObj(tokens.smallValue(4096)) ?: throw BackupFault("manifest_inventory")
        // Having more records than non-manifest entries fails before indexing past the end of the
        // list.
        if (declared >= entries.size - 1) throw BackupFault("manifest_inventory")
        val part = entries[declared++]
        val expectedKeys = hashSetOf("path", "kind", "bytes", "sha256", "mediaType")
        if (record.keys.any { it !in expectedKeys }) throw BackupFault("manifest_inventory")
        if (record["path"] != part.name || record["kind"] != BackupFormat.kindOf(part.name) ||
          !BackupFormat.isInt64(record["bytes"] as? String) || (record["bytes"] as String).toLong() != part.size ||
          !BackupFormat.isSha(record["sha256"] as? String) ||
          (record["kind"] == "file") != (record["mediaType"] != null)
        ) {
          throw BackupFault("manifest_inventory")
        }
        // This registers the declared hash that the validation loop later reads back through
        // declared().
        index.entry(record["path"] as String, record["kind"] as String, part.size, record["sha256"] as String)
      }
      tokens.next()
    }
    // Together with the uniqueness check, the key count requires every expected key to be present:
    // 13 keys, or 14 when preparations is included.
    if (tokens.next() != JTok.END || names.size != keys.size + if (names.contains("preparations")) 1 else 0) throw BackupFault("manifest_format")
    input.finish()
    // Fewer records than entries is caught here, after the array has closed.
    if (declared != entries.size - 1) throw BackupFault("manifest_inventory")
    val version = jIntOrNull(root["version"]) ?: 0
    if (root["format"] != "ralrevel-user-export" || version !in BackupFormat.VERSIONS ||
      root["profile"] != "typed-parent-order-v1" ||
      ((version == 2) != root.containsKey("preparations")) ||
      (version == 2 && root["preparations"] !is Map<*, *>)
    ) throw BackupFault("manifest_format")
    val totals = jObj(root["totals"])
    // The entry count includes manifest.json itself. unpackedBytes must be the decimal string of
    // the total, for example "1048576".
    if (jIntOrNull(totals?.get("entries")) != entries.size || totals?.get("unpackedBytes") != unpacked.toString())
      throw BackupFault("manifest_totals")
    return ManifestFacts(jObj(root["snapshot"]) ?: throw BackupFault("manifest_snapshot"), root["families"], version, root["preparations"])
  }

  private class ManifestFacts(
    val snapshot: LinkedHashMap<String, Any?>,
    val families: Any?,
    val version: Int,
    val preparations: Any?,
  )

  fun readSmall(f: ArchiveFile, e: ZipEntryInfo, max: Long): Pair<ByteArray, String> {
    if (e.size > max) throw BackupFault("entry_limit")
    val stream = ZipStrict.open(f, e)
    /**
     * The buffer is sized from the directory entry. Limits are checked first, so the toInt
     * conversion stays in range.
     */
    val bytes = ByteArray(e.size.toInt())
    var offset = 0
    while (offset < bytes.size) {
      val read = stream.read(bytes, offset, bytes.size - offset)
      if (read < 0) break
      offset += read
    }
    /**
     * finish() gives the entry's hash. A stream that ends early leaves offset short, and the check
     * below rejects it as entry_size.
     */
    val hash = stream.finish()
    if (offset.toLong() != e.size) throw BackupFault("entry_size")
    return bytes to hash
  }

  fun readPage(f: ArchiveFile, e: ZipEntryInfo): Pair<Any?, String> {
    if (e.size > 2097152L) throw BackupFault("entry_limit")
    val (bytes, hash) = readSmall(f, e, 2097152L)
    return try {
      parseJson(bytes) to hash
    } catch (fault: BackupFault) {
      // A duplicate JSON key is reported as archive_invalid. Any other parse fault becomes
      // page_json.
      throw BackupFault(if (fault.code == "json_duplicate") "archive_invalid" else "page_json")
    }
  }
}
