/*
 * Syntax checks for strings taken from stored records. Each check treats null as invalid and
 * returns false or null instead of throwing.
 */
package app.ralrevel.preview

import java.time.Instant

object ReturnFormat {
    /**
     * Only lowercase hex digits are accepted, in hyphenated 8-4-4-4-12 groups.
     */
    private val UUID_RE = Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")

    fun uuid(s: String?): Boolean = s != null && UUID_RE.matches(s)
    fun int64(s: String?): Boolean =
        s != null && s.matches(Regex("^(0|[1-9][0-9]{0,18})$")) && s.toLongOrNull() != null
    fun hex64(s: String?): Boolean = s != null && s.matches(Regex("^[0-9a-f]{64}$"))
    fun instant(s: String?): Instant? = s?.let { runCatching { Instant.parse(it) }.getOrNull() }
    /** Exact-key-set check — rejects missing and additional fields alike. */
    fun exactly(o: Map<*, *>, vararg keys: String): Boolean =
        o.size == keys.size && keys.all { it in o }

    /**
     * Splits the instant into whole epoch seconds and nanoseconds.
     */
    fun moment(i: Instant) = ReplaceMoment(i.epochSecond, i.nano)
    fun str(m: Map<*, *>, k: String): String? = m[k] as? String
}
