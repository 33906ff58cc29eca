package app.ralrevel.preview

// A named signing identity: an identifier naming a key, and a signature produced by
// that key over a message.
interface InstallationIdentity {
    val id: String
    val publicKey: String
    fun sign(message: String): String

    // Whether this can persist more than one private key.
    val supportsIsolation: Boolean get() = false

    // Whether an identifier is already persisted.
    val exists: Boolean

    /**
     * By default only the selected identity is known, and none is known until one is persisted.
     */
    fun has(id: String): Boolean = exists && this.id == id

    // Create a key without selecting it; select makes it the active identity.
    fun mint(): String = throw UnsupportedOperationException("installation_mint")
    fun select(id: String): Unit = throw UnsupportedOperationException("installation_select")

    /**
     * By default any id other than the selected one fails require with key_unavailable.
     */
    fun publicKeyOf(id: String): String =
        require(has(id)) { "key_unavailable" }.let { publicKey }

    fun signWith(id: String, message: String): String =
        require(has(id)) { "key_unavailable" }.let { sign(message) }
}
