package app.ralrevel.preview

// The app-local implementation of the engine's `Authorizer` capability for a
// staging return binding. Every token lookup and dispatch re-checks the live
// return barrier against the operation, owner and installation this binding
// was created for, and throws `DispatchContextChanged` as soon as any of them
// no longer matches.
internal class ReturnStagingTokens(
    private val link: DeviceLink,
    /** The return operation this binding was created for. */
    private val op: String,
    private val owner: String,
    private val installation: String,
) : Authorizer {

    private fun check() {
        val barrier = link.returnBarrier()
        if (barrier == null) {
            throw DispatchContextChanged("operation")
        }
        // A missing descriptor leaves `route` null, which never equals `owner`, so it throws.
        val route = barrier.descriptor?.target
        if (barrier.op != op ||
            barrier.phase !in ReturnBarrier.STAGING ||
            route?.userId != owner ||
            barrier.source.installationId != installation) {
            throw DispatchContextChanged("operation")
        }
    }

    override fun token(rejected: String?): String {
        check()
        val value = link.tokenForUnder("staging", owner, installation, rejected)
        // The barrier can change while the token is fetched, so it is checked again before the
        // token is returned.
        check()
        return value
    }

    override fun <T> dispatch(
        rejected: String?,
        send: (String) -> T,
    ): T {
        check()
        return link.dispatchForUnder("staging", owner, installation, rejected) {
            // Checked again just before sending, because the barrier can move between the outer
            // check and the token being handed over.
            check()
            send(it)
        }
    }
}
