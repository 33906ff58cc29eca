package app.ralrevel.preview

// True when `observed` differs from the stamp given at construction.
internal class StampChanged(private val stamp: Long) {
    /**
     * Equal stamps mean unchanged; any other value, even smaller, counts as changed.
     */
    suspend operator fun invoke(observed: Long): Boolean =
        observed != stamp
}
