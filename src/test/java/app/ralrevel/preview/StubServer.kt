package app.ralrevel.preview

import java.io.File
import java.net.Socket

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
