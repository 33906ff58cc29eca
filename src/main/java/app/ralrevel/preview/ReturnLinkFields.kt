/*
 * Key names for return-related fields on the link. CARRIED lists all ten of these keys.
 */
package app.ralrevel.preview

object ReturnLinkFields {
    const val BARRIER = "accountReturn"
    const val RECEIPT = "lastReturn"
    const val ACTIVATION = "activation"
    const val COLLECTION = "returnCollection"
    const val COUNTER = "returns"
    const val REVOKED_REASON = "revokedReason"
    const val ORIGIN = "returnOrigin"
    const val CANDIDATE = "returnCandidate"
    const val CANDIDATE_KEY = "returnCandidateKey"
    const val ARCHIVED = "archivedProfiles"

    /** every return field that is carried forward */
    val CARRIED = listOf(
        BARRIER, RECEIPT, ACTIVATION, COLLECTION, COUNTER, REVOKED_REASON,
        ORIGIN, CANDIDATE, CANDIDATE_KEY, ARCHIVED,
    )
}
