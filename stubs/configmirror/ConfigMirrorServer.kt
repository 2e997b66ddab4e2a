// Stand-in for the config mirror (a server) that ConfigBackupSource reads when Firestore has no
// usable document: a small HTTP server on 127.0.0.1 answering GET /<docId>.json with the stored
// AppConfig JSON to a request carrying the expected bearer token (401 without it, 404 for an
// unknown doc). Point RemoteConfig's configBackupBaseUrl at baseUrl.
package configmirror

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

class ConfigMirrorServer(private val token: String) : AutoCloseable {
    private val docs = ConcurrentHashMap<String, String>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val baseUrl: String
        get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val body = docs[exchange.requestURI.path.removePrefix("/").removeSuffix(".json")]
            val code = when {
                exchange.requestHeaders.getFirst("Authorization") != "Bearer $token" -> 401
                body == null -> 404
                else -> 200
            }
            val bytes = if (code == 200) body!!.toByteArray() else ByteArray(0)
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    fun put(docId: String, configJson: String) {
        docs[docId] = configJson
    }

    override fun close() = server.stop(0)
}
