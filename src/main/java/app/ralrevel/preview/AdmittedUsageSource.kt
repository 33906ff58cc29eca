/*
 * Wraps a usage source so that only read passes through SourceReads.readNow. The allowed, boot,
 * label and excluded calls go directly to the wrapped source, which this class replaces as the
 * same port.
 */
package app.ralrevel.preview

class AdmittedUsageSource(
    private val source: UsageSourcePort,
    private val reads: SourceReads,
) : UsageSourcePort {
    override fun allowed(): Boolean =
        source.allowed()

    override fun boot(): Int =
        source.boot()

    override fun read(start: Long, end: Long, maxSignals: Int): UsagePage =
        reads.readNow { source.read(start, end, maxSignals) }

    override fun label(app: String): String? =
        source.label(app)

    override fun excluded(): Set<String> =
        source.excluded()
}
