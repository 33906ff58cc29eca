/*
 * Holds the next freshness step as one of four sealed cases, so `when` matches over it stay
 * exhaustive.
 */
package app.ralrevel.preview

/** Exactly one next wait. */
internal sealed interface FreshnessPlan {
    data class Later(val atMs: Long) : FreshnessPlan

    data object Idle : FreshnessPlan

    data class Since(val head: Long) : FreshnessPlan

    data object Full : FreshnessPlan
}
