/*
 * Reads a pairing QR text only when it matches one exact JSON layout, failing with qr_invalid
 * otherwise, and json() writes back just the request id and approval code.
 */
package app.ralrevel.preview

import java.util.UUID
import org.json.JSONObject

data class PairingPayload(val requestId: String, val approvalCode: String) {
    fun json(): JSONObject = JSONObject().put("requestId", requestId).put("approvalCode", approvalCode)
    companion object {
        private val shape = Regex(
            "\\{\"type\":\"lifelog-pairing\",\"version\":2,\"requestId\":\"" +
                "([0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12})\"," +
                "\"approvalCode\":\"([0-9a-f]{64})\"\\}")
        fun parse(text: String): PairingPayload {
            // Keys, key order and spacing must match exactly, and only surrounding whitespace is
            // trimmed.
            val m = shape.matchEntire(text.trim()) ?: throw IllegalArgumentException("qr_invalid")
            val id = m.groupValues[1]
            if (UUID.fromString(id).toString() != id) throw IllegalArgumentException("qr_invalid")
            return PairingPayload(id, m.groupValues[2])
        }
    }
}
