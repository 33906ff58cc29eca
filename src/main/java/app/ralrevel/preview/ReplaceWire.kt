/*
 * Builds the canonical byte bodies for a replacement's start and commit steps, forms its diary
 * path, and checks a base reply. start reads the job's base, backup and new writer, in that order,
 * and throws BackupFault as soon as one is null. base turns an unreadable or wrongly shaped reply
 * into protocol_error.
 */
package app.ralrevel.preview

object ReplaceWire {
    fun start(j: ReplaceJob): ByteArray = backupCanonical(LinkedHashMap<String, Any?>().apply {
        put("kind", "replacementStart")
        put("id", j.id)
        // The byte count is sent as a decimal string, not a JSON number.
        put("bytes", j.bytes.toString())
        put("sha256", j.sha)
        put("base", LinkedHashMap<String, Any?>().apply {
            put("head", (j.base ?: throw BackupFault("replace_unbound")).head)
        })
        put("backup", LinkedHashMap<String, Any?>().apply {
            val b = j.backup ?: throw BackupFault("backup_missing")
            put("snapshot", b.snapshot)
            put("manifestSha", b.manifestSha)
        })
        put("writer", j.writer)
        put("newWriter", j.newWriter ?: throw BackupFault("replace_unbound"))
        put("coverageStart", j.c.obj())
    })

    fun commit(head: String, planSha: String): ByteArray = backupCanonical(LinkedHashMap<String, Any?>().apply {
        put("kind", "replacementCommit")
        put("base", LinkedHashMap<String, Any?>().apply { put("head", head) })
        put("planSha", planSha)
    })

    fun path(id: String, suffix: String = ""): String = "/diary/replacements/$id$suffix"

    fun base(bytes: ByteArray): LinkedHashMap<String, Any?> = try {
        jObj(parseJson(bytes))
    } catch (e: BackupFault) {
        null
    }?.takeIf {
        it["kind"] == "replacementBase" && BackupFormat.isInt64(it["head"] as? String) &&
            BackupFormat.isInt64(it["generation"] as? String) &&
            it["empty"] is Boolean && jObj(it["active"]) != null && jArr(it["busy"]) != null && jArr(it["jobs"]) != null
    } ?: throw BackupFault("protocol_error")
}
