/*
 * Server transport: send gives a LinkCall whose response() returns the JSON reply or throws
 * HttpFault.
 */
package app.ralrevel.preview

import org.json.JSONObject

/** Server transport contract. */
interface LinkHttp {
    fun send(method: String, path: String, body: JSONObject?, token: String?): LinkCall
    /**
     * Fails with UnsupportedOperationException unless overridden.
     */
    fun sendRaw(method: String, path: String, body: ByteArray?, token: String?): RawCall =
        throw UnsupportedOperationException("raw_transport")
}
