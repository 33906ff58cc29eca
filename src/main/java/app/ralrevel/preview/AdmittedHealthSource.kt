/*
 * Wraps a health source so that the token, read and changes calls pass through SourceReads.read,
 * while permission checks go straight to the wrapped source. It implements the same port, so it
 * can stand in for that source.
 */
package app.ralrevel.preview

import java.time.Instant

class AdmittedHealthSource(
    private val source: HealthSourcePort,
    private val reads: SourceReads,
) : HealthSourcePort {
    override suspend fun permitted(kind: String): Boolean =
        source.permitted(kind)

    override suspend fun token(kind: String): String? =
        reads.read { source.token(kind) }

    override suspend fun read(
        kind: String,
        start: Instant,
        end: Instant,
        page: String?,
    ): HealthPage = reads.read { source.read(kind, start, end, page) }

    override suspend fun changes(kind: String, token: String): HealthPage =
        reads.read { source.changes(kind, token) }
}
