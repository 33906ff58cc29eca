package app.ralrevel.preview

interface IdentityTokens {
    fun tokenFor(owner: String, installation: String, rejected: String? = null): String

    /** Выполняет send с токеном для указанных владельца и установки. */
    fun <T> dispatchFor(owner: String, installation: String, rejected: String?, send: (String) -> T): T
}
