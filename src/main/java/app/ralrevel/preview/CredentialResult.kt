package app.ralrevel.preview

/** Outcome of a credential request. */
sealed class CredentialResult {
    /** An ID token, with an optional display name. */
    class Token(val idToken: String, val name: String?) : CredentialResult() {
        /**
         * The display name is masked too; string templates and logging of a Token only ever show
         * this fixed text.
         */
        override fun toString(): String = "Token(***)" // keep the token out of logs
    }
    /** The user dismissed the request. */
    object Cancelled : CredentialResult()
    /** No saved account to offer. */
    object NoAccount : CredentialResult()
    /** Any other failure, with a short code. */
    class Unavailable(val code: String) : CredentialResult()
}
