/*
 * Source of usage data read as pages between a start and end time, capped by maxSignals, with
 * label and excluded defaulting to nothing.
 */
package app.ralrevel.preview

interface UsageSourcePort {
    fun allowed(): Boolean

    fun boot(): Int

    fun read(
        start: Long,
        end: Long,
        maxSignals: Int,
    ): UsagePage

    fun label(app: String): String? = null

    fun excluded(): Set<String> = emptySet()
}
