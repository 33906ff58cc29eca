package app.ralrevel.preview

/**
 * Hands out tokens for a fixed owner and installation only while the current scope equals the
 * expected one. It throws DispatchContextChanged("dataset") whenever the scope no longer matches.
 */
class ContextTokens(
    private val tokens: IdentityTokens,
    private val expected: FeedbackContext,
    private val scope: () -> String,
) : Authorizer {
    @Throws(DispatchContextChanged::class)
    override fun token(rejected: String?): String {
        if (scope() != expected.scope) throw DispatchContextChanged("dataset")
        val token = tokens.tokenFor(
            expected.owner,
            expected.installation,
            rejected,
        )
        // Checked again after fetching, so a scope change during tokenFor discards the token.
        if (scope() != expected.scope) throw DispatchContextChanged("dataset")
        return token
    }

    @Throws(DispatchContextChanged::class)
    override fun <T> dispatch(
        rejected: String?,
        send: (String) -> T,
    ): T {
        if (scope() != expected.scope) throw DispatchContextChanged("dataset")
        return tokens.dispatchFor(
            expected.owner,
            expected.installation,
            rejected,
        ) {
            // Rechecked each time dispatchFor runs the block, just before send.
            if (scope() != expected.scope) throw DispatchContextChanged("dataset")
            send(it)
        }
    }
}
