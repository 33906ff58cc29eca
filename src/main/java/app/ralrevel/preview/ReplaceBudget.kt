package app.ralrevel.preview

/** Free space needed for a replacement: twice the estimated size, spool, download and safety margin. */
object ReplaceBudget {
    const val SPOOL = 64L * 1024L * 1024L
    const val METADATA = 16L * 1024L * 1024L
    const val MARGIN = 256L * 1024L * 1024L
    /**
     * E.g. 100 MiB estimated, 10 MiB download: 200+64+10+256 = 530 MiB. Overflow throws
     * ArithmeticException.
     */
    fun needed(estimatedBytes: Long, downloadBytes: Long): Long =
        Math.addExact(Math.addExact(Math.multiplyExact(2L, estimatedBytes), SPOOL),
            Math.addExact(downloadBytes, MARGIN))
    fun download(fileBytes: Long, linkedBytes: Long): Long = maxOf(0L, fileBytes - linkedBytes)
}
