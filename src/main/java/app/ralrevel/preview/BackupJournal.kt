/*
 * Holds one backup run's progress in mutable fields and carries it through a string-keyed map:
 * json writes each field under a fixed key, wrapping numbers as JNum decimal text, and of reads
 * the same keys back. The key strings in json and of must stay identical, because of looks up each
 * value by name and a renamed key would read back as absent. Reading needs id, owner,
 * installation, scope and state to be present strings, or of throws.
 */
package app.ralrevel.preview

/**
 * Persisted record of one backup run for a given [context]. [json] writes every field to a
 * JSON-ready map and [Companion.of] restores a journal from such a map.
 *
 * [state] starts as `snapshot`; [phase] is null until set.
 */
class BackupJournal(
    val id: String,
    val created: Long,
    val context: BackupContext,
    val localPending: Long,
) {
    /**
     * New journals begin in "snapshot"; of replaces this with the stored value and throws if that
     * value is missing.
     */
    var state: String = "snapshot"
    var phase: String? = null
    var h: String? = null
    var capturedAt: String? = null
    var manifestSha: String? = null
    var pages: Int = 0
    var offset: Long = 0
    var directoryLength: Long = 0
    var inventoryLength: Long = 0
    var rosterLength: Long = 0
    var count: Int = 0
    var unpacked: Long = 0
    var nextPage: Int = 0
    var objects: Int = 0
    var nextObject: Int = 0
    var objectBytes: Long = 0
    var error: String? = null
    var resumable = false
    var errorAt = 0L
    var requests = 0L
    var resultBytes = 0L
    var resultSha: String? = null
    /**
     * json stores these two map objects directly, not a copy, so later changes to either map also
     * show up in a map that json already returned.
     */
    var families: LinkedHashMap<String, Any?>? = null
    var preparations: LinkedHashMap<String, Any?>? = null
    var releaseConfirmed = false
    var publishStarted = 0L
    var publishUri: String? = null
    var publishName: String? = null
    var publishPersisted = false
    var orphanName: String? = null
    var orphanUri: String? = null

    /**
     * Key order in the result follows the put calls; Int fields are widened first, so pages = 3 is
     * written as JNum("3").
     */
    fun json(): LinkedHashMap<String, Any?> =
        LinkedHashMap<String, Any?>().apply {
            // Numbers are written as JNum holding their decimal text.
            fun n(v: Long) = JNum(v.toString())
            put("id", id); put("created", n(created))
            put("owner", context.owner); put("installation", context.installation)
            put("scope", context.scope)
            put("localPending", n(localPending))
            put("state", state); put("phase", phase)
            put("h", h); put("capturedAt", capturedAt); put("manifestSha", manifestSha)
            put("pages", n(pages.toLong())); put("offset", n(offset))
            put("directoryLength", n(directoryLength)); put("inventoryLength", n(inventoryLength))
            put("rosterLength", n(rosterLength))
            put("count", n(count.toLong()))
            put("unpacked", n(unpacked))
            put("nextPage", n(nextPage.toLong()))
            put("objects", n(objects.toLong())); put("nextObject", n(nextObject.toLong()))
            put("objectBytes", n(objectBytes))
            put("error", error); put("resumable", resumable); put("errorAt", n(errorAt))
            put("requests", n(requests)); put("resultBytes", n(resultBytes))
            put("resultSha", resultSha)
            put("families", families)
            put("preparations", preparations); put("releaseConfirmed", releaseConfirmed)
            put("publishUri", publishUri); put("publishName", publishName)
            put("publishPersisted", publishPersisted); put("publishStarted", n(publishStarted))
            put("orphanName", orphanName); put("orphanUri", orphanUri)
        }

    companion object {
        /**
         * Rebuilds the constructor values first, then assigns every mutable field from the same
         * map inside also.
         */
        fun of(o: LinkedHashMap<String, Any?>): BackupJournal {
            // A missing key or a null value gives null, but a non-string value fails the String?
            // cast with ClassCastException.
            fun s(key: String) = o[key] as String?
            fun l(key: String) = jLong(o[key])
            return BackupJournal(
                id = s("id")!!,
                created = l("created"),
                context = BackupContext(owner = s("owner")!!,
                    installation = s("installation")!!, scope = s("scope")!!),
                localPending = l("localPending"),
            ).also { j ->
                j.state = s("state")!!; j.phase = s("phase")
                j.h = s("h"); j.capturedAt = s("capturedAt")
                j.manifestSha = s("manifestSha")
                // Int fields are read as Long and narrowed with toInt, so a stored value above
                // Int.MAX_VALUE keeps only its low 32 bits instead of failing.
                j.pages = l("pages").toInt(); j.offset = l("offset")
                j.directoryLength = l("directoryLength"); j.inventoryLength = l("inventoryLength")
                j.rosterLength = l("rosterLength")
                j.count = l("count").toInt(); j.unpacked = l("unpacked")
                j.nextPage = l("nextPage").toInt()
                j.objects = l("objects").toInt(); j.nextObject = l("nextObject").toInt()
                j.objectBytes = l("objectBytes")
                // Only a stored Boolean true counts; a missing key, null or the string "true" all
                // read back as false.
                j.error = s("error"); j.resumable = o["resumable"] == true
                j.errorAt = l("errorAt")
                j.requests = l("requests")
                j.resultBytes = l("resultBytes"); j.resultSha = s("resultSha")
                j.families = jObj(o["families"])
                j.preparations = jObj(o["preparations"])
                // releaseConfirmed and publishPersisted use the same exact-true check as
                // resumable.
                j.releaseConfirmed = o["releaseConfirmed"] == true
                j.publishUri = s("publishUri"); j.publishName = s("publishName")
                j.publishPersisted = o["publishPersisted"] == true
                // publishStarted is written after publishPersisted, but of reads it by key, so
                // that order does not matter here.
                j.publishStarted = l("publishStarted")
                j.orphanName = s("orphanName"); j.orphanUri = s("orphanUri")
            }
        }
    }
}
