package app.ralrevel.preview

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import java.util.LinkedHashMap

import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

import org.json.JSONException

/**
 * The host the replace operations take their reads and effects from.
 */
interface ReplaceHost {
    /** The managed account this device links, and its role.  Null when there is none. */
    fun identity(): ReplaceIdentity?

    /** The lifecycle-journal entry state for the managed account, or null. */
    fun entry(): String?

    fun observed(): String?

    fun lastGeneration(): Long

    fun local(c: ReplaceMoment): ReplaceLocal
    fun barrier(): ReplaceBarrier?

    /** The backup snapshot, or null. */
    fun backup(): LinkedHashMap<String, Any?>?

    /** Checks the destination's headroom for the job. */
    fun headroom(j: ReplaceJob)

    /**
     * These annotations list checked exceptions for Java callers; Kotlin itself does not enforce
     * them.
     */
    @Throws(BackupFault::class)
    fun reserve(j: ReplaceJob, replica: LinkedHashMap<String, Any?>): ReplaceSpace
    fun unreserve(j: ReplaceJob)
    fun point(j: ReplaceJob)

    /**
     * Hydration reports progress strings through the callback and may end with
     * InterruptedException.
     */
    @Throws(BackupFault::class, InterruptedException::class)
    fun hydrate(j: ReplaceJob, progress: (String) -> Unit): ReplaceHydration

    @Throws(
        BackupFault::class,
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
    /**
     * Adoption spans keystore, cipher, file and JSON work, hence the wide set of declared
     * exceptions.
     */
    fun adopt(id: String, e0: String, e1: String, proof: ReplaceDescriptor)

    @Throws(InterruptedException::class)
    fun settle()
    fun begin(id: String, writer: String, generation: Long): ReplaceBarrier
    /**
     * The next barrier is computed by the given function from the current one rather than passed
     * in directly.
     */
    fun advance(id: String, next: (ReplaceBarrier) -> ReplaceBarrier): ReplaceBarrier
    fun release(id: String, proof: String)
    fun changed()
}
