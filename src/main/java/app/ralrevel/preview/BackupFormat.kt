/*
 * Constants and checks describing the export archive: its name, versions, profile, byte and entry
 * limits, the allowed entry paths and the categories kept out. Helpers build page paths, classify
 * entry paths by prefix, and validate UUID, SHA-256 hex and decimal int64 strings.
 */
package app.ralrevel.preview

object BackupFormat {
    const val NAME = "ralrevel-user-export"
    const val VERSION = 2
    val VERSIONS = listOf(1, 2)
    const val PROFILE = "typed-parent-order-v1"
    const val MANIFEST_BYTES = 32L * 1024 * 1024
    const val PAGE_BYTES = 2L * 1024 * 1024
    const val OBJECT_BYTES = 256L * 1024 * 1024
    const val PHOTO_BYTES = 20L * 1024 * 1024
    const val DIRECTORY_BYTES = 31_300_313L
    const val UNPACKED_BYTES = 8L * 1024 * 1024 * 1024
    const val ENTRIES = 100_001

    /**
     * Only lowercase hex is accepted, in 8-4-4-4-12 groups.
     */
    private const val UUID = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"
    /**
     * Anchored whole-path match. Pages use six digits, and preparation parts use three digits
     * whose first is 0 to 7, giving 000 through 799.
     */
    val NAMES = Regex(
        "^(server-manifest\\.json|manifest\\.json|pages/[0-9]{6}\\.json|" +
            "external/(entity|metric)/$UUID\\.json|files/$UUID|" +
            "preparations/$UUID\\.json|preparations/$UUID/[0-7][0-9]{2}\\.json)$",
    )
    val EXCLUDED = listOf(
        "installation identity, keys, API/Files tokens, local profile and admin/server config",
        "pairing and operating-system grants",
        "writer epochs, sequence/replay receipts and feed",
        "snapshot pins other than this export's own id/head reference",
        "importer alias map",
        "Markdown destinations/generations/receipts and Windows delivery/archive/outbox state",
        "runtime logs",
        "private Files storage keys, filesystem paths and temporary URLs",
        "generated Markdown (a derived projection)",
        "operational story-job authority: installation/device, request digest, provider/model/reference/attempts, dispatch ledger, queue lease/fence, AI permits, cancel/retry/ACK commands, temporary-content envelopes and keys (an unfinished preparation is passive data only)",
    )

    /**
     * For example, 7 becomes "pages/000007.json". An index above 999999 gives more than six
     * digits, which NAMES rejects.
     */
    fun pagePath(index: Int) = "pages/${index.toString().padStart(6, '0')}.json"
    /**
     * Classifies by prefix only and does not check the path against NAMES. Any unmatched path,
     * such as "files/<uuid>", is "file".
     */
    fun kindOf(path: String) = when {
        path == "server-manifest.json" -> "serverManifest"
        path == "manifest.json" -> "manifest"
        path.startsWith("pages/") -> "page"
        path.startsWith("external/entity/") -> "externalEntity"
        path.startsWith("external/metric/") -> "externalMetric"
        // "preparations/<uuid>.json" has one slash and is a preparation.
        // "preparations/<uuid>/012.json" has two slashes and is a part.
        path.startsWith("preparations/") -> if (path.count { it == '/' } == 1) "preparation" else "preparationPart"
        else -> "file"
    }
    fun isUuid(value: String?) = value != null && Regex("^$UUID$").matches(value)
    fun isSha(value: String?) = value != null && Regex("^[0-9a-f]{64}$").matches(value)
    /**
     * The regex rejects leading zeros, and also rejects "0" when positive is true. It allows up to
     * 19 digits, so toLongOrNull still rejects values above Long.MAX_VALUE, such as
     * 9999999999999999999.
     */
    fun isInt64(value: String?, positive: Boolean = false) =
        value != null &&
            Regex(if (positive) "^[1-9][0-9]{0,18}$" else "^(0|[1-9][0-9]{0,18})$")
                .matches(value) &&
            value.toLongOrNull() != null
}
