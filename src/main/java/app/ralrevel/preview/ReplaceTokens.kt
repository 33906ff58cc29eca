package app.ralrevel.preview

/** Authorizer for one replacement phase: the current identity must still match the bound owner,
 *  installation, origin and mode before and after each token fetch and dispatch, and — only when
 *  the job is advancing — no writer may have been observed and the writer must still match. */
class ReplaceTokens(
    private val tokens: IdentityTokens,
    private val bound: ReplaceBase,
    private val advancing: Boolean,
    private val current: () -> ReplaceIdentity?,
    private val observed: () -> String?,
) : Authorizer {
    private fun check() {
        val cur = current() ?: throw DispatchContextChanged("identity")
        // Revocation is tested first, so a revoked device gets 403 even when owner or mode has
        // also changed.
        if (cur.mode == "revoked") throw HttpFault(403, "device_revoked")
        if (cur.owner != bound.owner || cur.installation != bound.installation)
            throw DispatchContextChanged("identity")
        if (cur.origin != bound.origin) throw DispatchContextChanged("origin")
        if (cur.mode != bound.mode) throw DispatchContextChanged("mode")
        if (advancing) {
            if (observed() != null) throw ReplacementHold("writer_observed")
            if (cur.writer != bound.writer) throw DispatchContextChanged("writer")
        }
    }

    override fun token(rejected: String?): String {
        // Checking again after the fetch rejects a token obtained while the identity changed
        // mid-fetch.
        check(); val token = tokens.tokenFor(bound.owner, bound.installation, rejected); check(); return token
    }

    override fun <T> dispatch(rejected: String?, send: (token: String) -> T): T {
        check()
        // The check inside the callback re-verifies the identity just before each send, after the
        // token is in hand.
        return tokens.dispatchFor(bound.owner, bound.installation, rejected) { token: String -> check(); send(token) }
    }
}
