/*
 * Closed set of reconciliation outcomes. Only Adopt carries a parsed descriptor. The other cases
 * carry plain strings, an optional reason or nothing, so callers can branch over them exhaustively
 * with when.
 */
package app.ralrevel.preview

/** Outcome of reconciling a return. */
sealed class ReturnDecision {
    /** Adopt the committed return descriptor. */
    class Adopt(val d: ReturnDescriptor, val keepTokens: Boolean) : ReturnDecision()

    object Absent : ReturnDecision()

    object Ignored : ReturnDecision()

    class Note(val note: String) : ReturnDecision()

    class Revoked(val reason: String?, val note: String) : ReturnDecision()

    class Release(
        val proof: String,
        val revoked: Boolean,
        val reason: String?,
        val outcome: String,
    ) : ReturnDecision()

    class Unknown(val note: String) : ReturnDecision()
}
