/*
 * Turns a replacement-job JSON object into typed properties; the stored fields are cast in the
 * constructor, so a wrong type throws there, while tombstone, generation and head are getters
 * recomputed on each read. parse() checks kind, id and status first, requires a result once
 * committed, and reports exceptions other than BackupFault as protocol_error.
 */
package app.ralrevel.preview

/** Replacement-job descriptor read from its JSON object. */
class ReplaceDescriptor @Throws(BackupFault::class) constructor(val raw: JObj) {
    val id = raw["id"] as String
    val status = raw["status"] as String
    val installation = raw["installation"] as String?
    val bytes = (raw["bytes"] as String?)?.toLong()
    val sha = raw["sha256"] as String?
    val received = (raw["received"] as String).toLong()
    /**
     * chunkBytes is read as a JNum rather than a string, and a wrong type or unparsable text gives
     * null instead of an error.
     */
    val chunkBytes = (raw["chunkBytes"] as? JNum)?.text?.toLongOrNull()
    val baseHead = (jObj(raw["base"])?.get("head") as String?)?.toLong()
    val backup = jObj(raw["backup"])
    val writer = raw["writer"] as String?
    val newWriter = raw["newWriter"] as String?
    val coverage = raw["coverageStart"]?.let { ReplaceMoment.of(it) }
    val error = raw["error"] as String?
    val summary = jObj(raw["summary"])
    val result = jObj(raw["result"])
    val tombstone get() = status == "cancelled" && bytes == null && sha == null
    val generation get() = (result?.get("generation") as String?)?.toLong()
    val head get() = (result?.get("head") as String?)?.toLong()

    companion object {
        val STATUSES = setOf("uploading", "uploaded", "validated", "prepared", "committed",
            "cancelled", "rejected")
        fun parse(bytes: ByteArray, id: String): ReplaceDescriptor {
            val object_ = try { jObj(parseJson(bytes)) } catch (_: BackupFault) { null }
                ?: throw BackupFault("protocol_error")
            if (object_["kind"] != "replacementJob" || object_["id"] != id ||
                object_["status"] !in STATUSES) throw BackupFault("protocol_error")
            return try {
                ReplaceDescriptor(object_).also {
                if (it.status == "committed" && it.result == null)
                    throw BackupFault("protocol_error")
                // Reading generation and head runs their casts and toLong now, so a non-numeric
                // result field fails inside this try instead of later.
                it.coverage; it.generation; it.head
            }
            } catch (b: BackupFault) {
                throw b
            } catch (_: Exception) {
                throw BackupFault("protocol_error")
            }
        }
    }
}
