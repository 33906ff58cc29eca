/*
 * Declares a store for a link held as a JSONObject, where save writes it and declares I/O,
 * keystore and cipher failures, and load returns the stored object or null.
 */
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
import org.json.JSONObject

interface LinkStorage {
    /**
     * This list only informs Java callers of the checked exceptions; Kotlin callers are not forced
     * to catch them.
     */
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
    )
    fun save(value: JSONObject)

    /**
     * A null result gives callers a case they must handle.
     */
    fun load(): JSONObject?
}
