package app.ralrevel.preview

import java.io.File
import kotlin.math.max

/** The fixed release reserve: 16 MiB. */
private const val FIXED_RELEASE_RESERVE = 16_777_216L

/**
 * Return replica storage admission: a fixed reserve file held next to the
 * exact staged bytes.
 */
class ReturnReserve(
    private val port: SpacePort,
    private val dir: File,
    /** The filesystem root free space is measured on. */
    private val usableDir: File,
) {
    val file: File
        get() = File(dir, "reserve.bin")

    /**
     * addExact throws on overflow instead of wrapping to a negative need.
     */
    private fun need(w: ReplicaWork): Long =
        Math.addExact(w.bytes, FIXED_RELEASE_RESERVE)

    /** Allocates the fixed reserve unless the file already holds bytes. */
    @Throws(ReturnSpaceShort::class)
    fun hold() {
        if (port.length(file) <= 0L) {
            dir.mkdirs()
            if (!port.allocate(file, FIXED_RELEASE_RESERVE)) {
                // A partly allocated file is removed so the next hold() retries. The reported
                // shortfall is at least 1.
                file.delete()
                throw ReturnSpaceShort(
                    max(1L, FIXED_RELEASE_RESERVE - port.usable(usableDir))
                )
            }
        }
    }

    /**
     * Shrink the reserve first if the staged bytes need those bytes;
     * throw [ReturnSpaceShort] otherwise.
     */
    fun ensure(w: ReplicaWork) {
        val held = port.length(file)
        // Only the missing bytes are released, capped at what is held. With need 100 MiB, usable
        // 90 MiB and 16 MiB held, 10 MiB is released and 6 MiB remains.
        val release = minOf(held, max(0L, need(w) - port.usable(usableDir)))
        if (release > 0L) port.shrink(file, held - release)
        val gap = need(w) - port.usable(usableDir)
        // Zero-byte work never throws, even when space is short.
        if (gap > 0L && w.bytes > 0L) throw ReturnSpaceShort(gap)
    }

    /** What is missing now for [w], or for metadata only when [w] is null. */
    fun shortfall(w: ReplicaWork?): Long {
        val s = w ?: ReplicaWork("metadata", 0L)
        return max(0L, need(s) - port.usable(usableDir))
    }

    /** Delete the reserve directory and everything in it. */
    fun drop() {
        // Bottom-up order empties each directory before it is deleted.
        for (f in dir.walkBottomUp()) f.delete()
    }
}
