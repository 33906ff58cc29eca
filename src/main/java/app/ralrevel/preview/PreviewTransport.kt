package app.ralrevel.preview

import org.json.JSONObject

val REVOCATION_REASONS = setOf("account_returned", "account_deleted")

private fun sameIdentity(
    session: () -> JSONObject?,
    owner: String,
    installation: String,
) = session()
    ?.optJSONObject("installation")
    ?.let { it.optString("userId") == owner && it.optString("installationId") == installation } == true

/**
 * Reads the token between two identity checks; throws [DispatchContextChanged]
 * when the session's installation does not match [owner] and [installation]
 * before or after the read.
 */
internal fun identityToken(
    session: () -> JSONObject?,
    token: (String?) -> String,
    owner: String,
    installation: String,
    rejected: String?,
): String {
    if (!sameIdentity(session, owner, installation)) throw DispatchContextChanged("identity")
    // The second check catches a session switch during the token read, so a token is only returned
    // while the same installation is still signed in.
    return token(rejected).also {
        if (!sameIdentity(session, owner, installation)) throw DispatchContextChanged("identity")
    }
}
