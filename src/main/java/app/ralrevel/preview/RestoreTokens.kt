package app.ralrevel.preview

/**
 * Authorizer for one restore binding: checks the bound principal against the current one
 * before and after each token use.
 */
class RestoreTokens(
    private val tokens: IdentityTokens,
    private val bound: RestoreBinding,
    private val strict: Boolean,
    private val current: () -> RestoreBinding?,
) : Authorizer {
    private fun check() {
        when (val reason = RestoreBinding.mismatch(bound, current(), strict)) {
            null -> {}
            "revoked" -> throw HttpFault(403, "device_revoked")
            else -> throw DispatchContextChanged(reason)
        }
    }

    override fun token(rejected: String?): String {
        // Checked on both sides of the fetch, so a principal change while the token is obtained
        // throws instead of returning it.
        check()
        val value = tokens.tokenFor(bound.owner, bound.installation, rejected)
        check()
        return value
    }

    override fun <T> dispatch(rejected: String?, send: (String) -> T): T {
        check()
        return tokens.dispatchFor(bound.owner, bound.installation, rejected) {
            // Rechecked inside the callback, right before the request is sent.
            check()
            send(it)
        }
    }
}
