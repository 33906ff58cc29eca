/*
 * Abstracts requesting an ID token for a server client id and nonce.
 */
package app.ralrevel.preview

interface GoogleCredentials {
    suspend fun idToken(serverClientId: String, nonce: String): CredentialResult
}
