package app.ralrevel.preview

import kotlin.comparisons.compareValuesBy

/**
 * An exact instant as whole seconds [s] plus nanoseconds [n] within that second.
 */
data class ReplaceMoment(val s: Long, val n: Int) : Comparable<ReplaceMoment> {
    /**
     * Negative instants keep n non-negative. For example, -0.5 s is s=-1, n=500,000,000.
     */
    init {
        require(n in 0 until 1_000_000_000) { "moment" }
    }

    /**
     * Ordering by s and then n is exact only because n is always normalised by init.
     */
    override fun compareTo(other: ReplaceMoment): Int =
        compareValuesBy(this, other, ReplaceMoment::s, ReplaceMoment::n)

    /** The smallest integer millisecond at or after this instant. */
    val ceilMs: Long
        get() = Math.addExact(Math.multiplyExact(s, 1_000L), (n + 999_999L) / 1_000_000L)

    /** Total nanoseconds, overflow-checked. */
    val nanos: Long
        get() = Math.addExact(Math.multiplyExact(s, 1_000_000_000L), n.toLong())

    /**
     * Seconds are written as text, which is the only form of accepts.
     */
    fun obj(): LinkedHashMap<String, Any> = linkedMapOf("s" to s.toString(), "n" to JNum(n.toString()))

    /**
     * Any decode failure, including a non-map, counts as not equal.
     */
    fun same(o: Any?): Boolean = runCatching { of(o) == this }.getOrDefault(false)

    /**
     * For example, s=5, n=42 gives "5.000000042", and s=-1, n=500,000,000 gives "-1.500000000".
     */
    override fun toString(): String = "$s.${n.toString().padStart(9, '0')}"

    companion object {
        /** Decode the map form written by [obj]. */
        @Throws(BackupFault::class)
        fun of(o: Any?): ReplaceMoment {
            val m = o as? Map<*, *> ?: throw BackupFault("moment")
            // The pattern rejects leading zeros, a plus sign and "-0". toLongOrNull still rejects
            // 19-digit values outside the Long range.
            val seconds = (m["s"] as? String)
                ?.takeIf { Regex("0|-?[1-9][0-9]{0,18}").matches(it) }?.toLongOrNull() ?: throw BackupFault("moment")
            // `n` is accepted either as a JNum's text or as a plain number.
            val nanos = (m["n"] as? JNum)?.text?.toIntOrNull() ?: (m["n"] as? Number)?.toInt() ?: throw BackupFault("moment")
            // Repeating the range check here raises BackupFault instead of the constructor's
            // IllegalArgumentException.
            if (nanos !in 0 until 1_000_000_000) throw BackupFault("moment")
            return ReplaceMoment(seconds, nanos)
        }
    }
}
