package app.ralrevel.preview

import java.io.File
import java.net.Socket
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

/**
 * Starts stubs/server once per test JVM on 127.0.0.1:443; surefire's argLine points the app's host
 * names at it (target/stub-server/hosts) and trusts its certificate (target/stub-server/truststore.p12).
 */
object StubServer {
    fun ensure() {
        if (runCatching { Socket("127.0.0.1", 443).close() }.isSuccess) return
        stub.Server.start(mapOf("port" to "443", "dir" to File("target/stub-server").path))
    }
}

/** A stand-in command of stubs/server. */
fun stub(path: String, body: JSONObject): JSONObject {
    val c = URL("https://backend.notebook-sync.example$path").openConnection() as HttpsURLConnection
    c.requestMethod = "POST"
    c.doOutput = true
    c.setRequestProperty("Content-Type", "application/json")
    c.outputStream.use { it.write(body.toString().toByteArray()) }
    return JSONObject(c.inputStream.use { it.readBytes().decodeToString() })
}
