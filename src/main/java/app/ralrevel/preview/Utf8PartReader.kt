package app.ralrevel.preview

/**
 * Reads one part of the long text; null when the read fails.
 */
internal class Utf8PartReader(
    private val parts: Utf8Parts,
    private val index: Int,
) {
    /**
     * Any exception from parts.read, whatever its cause, yields null.
     */
    suspend fun read(): String? = runCatching { parts.read(index) }.getOrNull()
}
