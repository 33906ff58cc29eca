package app.ralrevel.preview

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import org.json.JSONException

/**
 * Both default dispatch paths call token exactly once and never retry; if token throws
 * DispatchContextChanged, send never runs.
 */
interface Authorizer {
    /** Returns a credential for dispatch; [rejected] is a previously refused one, if any. */
    @Throws(DispatchContextChanged::class)
    fun token(rejected: String? = null): String

    // Runs `send` once with the credential from [token].
    @Throws(DispatchContextChanged::class)
    fun <T> dispatch(rejected: String?, send: (String) -> T): T = send(token(rejected))

    // Variant whose `send` also receives a DispatchTicket; this default passes none.
    @Throws(DispatchContextChanged::class)
    fun <T> dispatchTicket(rejected: String?, send: (String, DispatchTicket?) -> T): T =
        dispatch(rejected) { send(it, null) }

    /** Reports that the credential carried by [ticket] was revoked; the default does nothing. */
    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableKeyException::class,
        CertificateException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
        JSONException::class,
    )
    fun revoked(ticket: DispatchTicket, reason: String?) {}
}
