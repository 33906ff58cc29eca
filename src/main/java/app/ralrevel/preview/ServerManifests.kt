/*
 * Parses a server manifest JSON object from a stream in one forward pass over JsonTokens.
 * Duplicate or unknown names and any malformed value end the read with a BackupFault. Page hashes
 * are folded into a running digest as they arrive, so the array is never held in memory.
 * Preparations are collected as triples of job, sha and byte count.
 */
package app.ralrevel.preview

import java.io.InputStream
import java.security.MessageDigest

/**
 * Reads a server manifest object whose fields are `profile`, `descriptor`,
 * `pageHashes` and optionally `preparations`, each at most once. Page hashes are
 * handed to [pageHash] as they stream by; only their count and the digest of
 * the page array are kept.
 */
object ServerManifests {
    fun read(s: InputStream, pageHash: (Int, String) -> Unit): ServerManifest {
        val p = JsonTokens(s)
        if (p.next() != JTok.START_OBJECT) throw BackupFault("server_manifest")
        val names = HashSet<String>()
        var profile: String? = null
        var descriptor: LinkedHashMap<String, Any?>? = null
        // This stays -1 only when pageHashes is absent, and then pageDigest is null and the final
        // check rejects the manifest.
        var pageCount = -1
        var pageDigest: String? = null
        var preparations: ArrayList<Triple<String, String, Long>>? = null
        while (p.next() == JTok.NAME) {
            val n = p.text
            if (!names.add(n)) throw BackupFault("server_manifest")
            // A non-string profile, or a descriptor that jObj does not turn into a map, leaves its
            // variable null. The final check then throws, since a field cannot be repeated.
            when (n) {
                "profile" -> profile = p.smallValue() as? String
                "descriptor" -> descriptor = p.smallValue().jObj()
                "pageHashes" -> {
                    if (p.next() != JTok.START_ARRAY) throw BackupFault("server_manifest")
                    // SHA-256 over the array's canonical JSON text: ["h1","h2",...]
                    val keys = MessageDigest.getInstance("SHA-256")
                    var count = 0
                    keys.update('['.code.toByte())
                    // peekKind leaves END_ARRAY unread; the later next() consumes it.
                    while (p.peekKind() != JTok.END_ARRAY) {
                        if (p.next() != JTok.STRING || !BackupFormat.isSha(p.text)) throw BackupFault("server_manifest")
                        // At most 100001 hashes are accepted, and one more throws page_inventory.
                        if (count >= 100001) throw BackupFault("page_inventory")
                        // For h1 then h2 the digested bytes are ["h1","h2"], while an empty array
                        // digests [].
                        if (count > 0) keys.update(','.code.toByte())
                        keys.update("\"${p.text}\"".toByteArray(Charsets.US_ASCII))
                        pageHash(count, p.text)
                        count++
                    }
                    p.next()
                    keys.update(']'.code.toByte())
                    pageCount = count
                    pageDigest = keys.digest().hexOf()
                }
                "preparations" -> {
                    if (p.next() != JTok.START_ARRAY) throw BackupFault("server_manifest")
                    val out = ArrayList<Triple<String, String, Long>>()
                    while (p.peekKind() != JTok.END_ARRAY) {
                        // Each entry must be an object of exactly job, sha256 and bytes.
                        val q = p.smallValue(512).jObj()
                        val job = q?.get("job") as? String; val sha = q?.get("sha256") as? String
                        // bytes must be a number of one to 19 digits with an optional minus sign,
                        // so 1.5 or 1e3 fail here. toLongOrNull rejects digit strings beyond Long
                        // range.
                        val bytes = (q?.get("bytes") as? JNum)?.text?.takeIf { it.matches(Regex("-?[0-9]{1,19}")) }
                            ?.toLongOrNull()
                        if (q == null || q.size != 3 || job == null || sha == null || bytes == null ||
                                !BackupFormat.isUuid(job) || !BackupFormat.isSha(sha) || bytes < 2 || bytes > 1048576L ||
                                out.any { it.first == job } || out.size >= 100001)
                            throw BackupFault("server_manifest")
                        out += Triple(job, sha, bytes)
                    }
                    p.next(); preparations = out
                }
                else -> throw BackupFault("server_manifest")
            }
        }
        // Requiring END rejects any tokens after the closing brace.
        if (p.next() != JTok.END || profile == null || descriptor == null || pageDigest == null)
            throw BackupFault("server_manifest")
        return ServerManifest(profile, descriptor, pageCount, pageDigest, preparations)
    }
}
