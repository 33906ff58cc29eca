/*
 * Runs the Sign in with Google flow through Credential Manager and maps its outcome onto
 * CredentialResult. Cancellation and an absent account get their own results, and every other
 * failure becomes Unavailable with a short reason string. Only a custom credential of the Google
 * ID token type is parsed into a token and display name.
 */
package app.ralrevel.preview

import android.app.Activity
import android.content.MutableContextWrapper
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException

/** The Android [GoogleCredentials]: Credential Manager's *Sign in with Google* flow, obtaining a Google
 *  **ID token** for the given server client ID and nonce. The token is returned, not stored here. */
internal class AndroidGoogleCredentials(activity: Activity) : GoogleCredentials {

    /** Credential Manager needs an Activity context (it may show an account picker). */
    private val context = MutableContextWrapper(activity)

    override suspend fun idToken(serverClientId: String, nonce: String): CredentialResult {
        val option = GetSignInWithGoogleOption.Builder(serverClientId).setNonce(nonce).build()
        val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
        val result = try {
            // Cancellation and no-credential are caught before the general GetCredentialException
            // because they are its subclasses and would otherwise end up as Unavailable.
            CredentialManager.create(context).getCredential(context, request)
        } catch (_: GetCredentialCancellationException) {
            return CredentialResult.Cancelled
        } catch (_: NoCredentialException) {
            return CredentialResult.NoAccount
        } catch (e: GetCredentialException) {
            // The simple name is empty for anonymous exception classes, so a fixed reason is used
            // instead.
            return CredentialResult.Unavailable(e::class.java.simpleName.ifEmpty { "credential_error" })
        }
        val credential = result.credential
        // Any other credential kind falls through to unexpected_credential below.
        if (credential is CustomCredential && credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
            val token = try {
                GoogleIdTokenCredential.createFrom(credential.data)
            } catch (_: GoogleIdTokenParsingException) {
                return CredentialResult.Unavailable("token_parsing")
            }
            return CredentialResult.Token(token.idToken, token.displayName)
        }
        return CredentialResult.Unavailable("unexpected_credential")
    }
}
