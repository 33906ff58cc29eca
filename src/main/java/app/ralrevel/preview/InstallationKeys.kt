/*
 * Manages installation signing identities backed by Android Keystore EC keys on secp256r1, with
 * each key stored under an alias derived from a UUID. The UUID of the selected key lives in an
 * atomic file. Reading id when that file is absent mints a key and persists its UUID. select
 * checks that the key exists before writing the file. publicKey and sign resolve the selected id
 * and delegate to the id-keyed methods, so any stored key can still be used directly.
 */
package app.ralrevel.preview

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import android.util.Base64
import java.io.File
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.UUID

// Android-Keystore-backed signing key for this installation. A per-installation UUID,
// stored in a no-backup file, names the selected key; it is minted on first use.
class InstallationKeys(context: Context) : InstallationIdentity {
    /**
     * AtomicFile writes go through startWrite and finishWrite, so a write that fails partway does
     * not replace the stored id.
     */
    private val idFile = AtomicFile(File(context.noBackupFilesDir, "preview-installation-id"))

    override val exists: Boolean get() = idFile.baseFile.exists()
    override val id: String
        get() {
            if (idFile.baseFile.exists()) {
                val stored = String(idFile.readFully(), Charsets.UTF_8)
                // The round-trip check rejects stored text that is not in canonical form; for
                // example, an uppercase UUID fails because toString yields lowercase.
                require(UUID.fromString(stored).toString() == stored)
                return stored
            }
            return mint().also(::writeId)
        }

    /**
     * An id counts as present only if it passes the uuid check and has both a certificate and a
     * private key under its alias; any keystore exception means absent.
     */
    override fun has(id: String): Boolean =
        ReturnFormat.uuid(id) && runCatching {
            val store = store()
            store.getCertificate(alias(id)) != null && store.getKey(alias(id), null) is PrivateKey
        }.getOrDefault(false)

    /**
     * Generates the key pair only; the id getter or select is what persists the selection.
     */
    override fun mint(): String {
        val id = UUID.randomUUID().toString()
        val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
        generator.initialize(
            KeyGenParameterSpec.Builder(alias(id), KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256).build())
        generator.generateKeyPair()
        return id
    }

    override fun select(id: String) {
        require(has(id)) { "key_unavailable" }
        // A file that already holds this id is left alone; an unreadable file falls through to a
        // rewrite.
        if (idFile.baseFile.exists() && runCatching { String(idFile.readFully(), Charsets.UTF_8) }.getOrNull() == id) return
        writeId(id)
    }

    private fun writeId(value: String) {
        val output = idFile.startWrite()
        try { output.write(value.toByteArray(Charsets.UTF_8)); idFile.finishWrite(output) }
        catch (failed: Exception) { idFile.failWrite(output); throw failed }
    }

    private fun alias(id: String) = "ralrevel-preview-sign-$id"
    private fun store(): KeyStore = KeyStore.getInstance("AndroidKeyStore").also { it.load(null) }

    /**
     * Unlike the interface default, this works for any stored key, selected or not, and returns
     * the encoded public key as unwrapped Base64.
     */
    override fun publicKeyOf(id: String): String {
        val cert = store().getCertificate(alias(id)) ?: throw IllegalArgumentException("key_unavailable")
        return Base64.encodeToString(cert.publicKey.encoded, Base64.NO_WRAP)
    }

    // Keystore's "SHA256withECDSA" signs the digest internally and returns the DER
    // ECDSA signature.
    override fun signWith(id: String, message: String): String {
        val key = store().getKey(alias(id), null) as? PrivateKey ?: throw IllegalArgumentException("key_unavailable")
        val signature = Signature.getInstance("SHA256withECDSA")
        signature.initSign(key)
        signature.update(message.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP)
    }

    // Public key of the selected identity.
    override val publicKey: String get() = publicKeyOf(id)

    // Signs with the selected identity's key.
    override fun sign(message: String): String = signWith(id, message)
    override val supportsIsolation: Boolean get() = true
}
