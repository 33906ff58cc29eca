package app.ralrevel.preview

import android.util.Base64
import java.security.MessageDigest
import java.time.Instant
import org.json.JSONObject

fun instant(t: Instant): JSONObject = json("s" to t.epochSecond.toString(), "n" to t.nano)
fun b64(s: String) =
    Base64.encodeToString(s.toByteArray(), Base64.NO_WRAP)

/**
 * Builds a name-based UUID from SHA-1 over the namespace bytes followed by the key bytes. The same
 * key always yields the same id.
 */
fun importedId(key: String): String {
    val namespace = uuid("8a981e66-856f-40c3-8520-16b7aad13455")
    val hash = MessageDigest.getInstance("SHA-1").digest(namespace + key.toByteArray()).copyOf(16)
    // Sets the version nibble to 5.
    hash[6] = ((hash[6].toInt() and 0x0f) or 0x50).toByte()
    // Sets the RFC 4122 variant bits.
    hash[8] = ((hash[8].toInt() and 0x3f) or 0x80).toByte()
    return uuid(hash)
}
