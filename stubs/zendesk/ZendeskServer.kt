// Stand-in for Zendesk (a server that can't be had): an HTTP server on 127.0.0.1 for one Zendesk
// app, serving its public API under /<app name>/api/v2. POST uploads?filename= takes a file's
// bytes and answers its token; POST requests takes an anonymous end-user request in JSON, checks
// the requester, the comment and that every upload token is known, stores it and answers its id,
// or 422 with the validation errors. Point ZendeskSupportService.baseUrl at baseUrl.
package zendesk

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class ZendeskServer(private val appName: String) : AutoCloseable {
    class Upload(val token: String, val filename: String, val data: ByteArray)
    class Ticket(val id: Long, val request: JSONObject, val uploads: List<Upload>)

    private val uploads = ConcurrentHashMap<String, Upload>()
    val tickets = CopyOnWriteArrayList<Ticket>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The value for ZendeskSupportService.baseUrl, %s standing for the app name. */
    val baseUrl: String
        get() = "http://127.0.0.1:${server.address.port}/%s"

    init {
        server.createContext("/") { exchange ->
            val (code, answer) = try {
                answer(exchange)
            } catch (e: Exception) {
                400 to JSONObject().put("error", "InvalidValue").put("description", e.message)
            }
            val bytes = answer.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    private fun answer(exchange: HttpExchange): Pair<Int, JSONObject> {
        val endpoint = exchange.requestURI.path.removePrefix("/$appName/api/v2/")
        // Any method but POST gets 404 here, even where Zendesk's API has one, such as GET on
        // requests.
        if (endpoint == exchange.requestURI.path || exchange.requestMethod != "POST")
            return 404 to JSONObject().put("error", "InvalidEndpoint").put("description", "Not found")
        val body = exchange.requestBody.use { it.readBytes() }
        val contentType = exchange.requestHeaders.getFirst("Content-Type").orEmpty()
        return when (endpoint) {
            "uploads" -> upload(exchange.requestURI.rawQuery, contentType, body)
            "requests" -> request(contentType, body)
            else -> 404 to JSONObject().put("error", "InvalidEndpoint").put("description", "Not found")
        }
    }

    private fun upload(query: String?, contentType: String, body: ByteArray): Pair<Int, JSONObject> {
        // Only filename is read; Zendesk's uploads endpoint also takes a token parameter that adds
        // the file to an existing upload, which this stub ignores.
        val filename = query.orEmpty().split('&').map { it.split('=', limit = 2) }
            .firstOrNull { it[0] == "filename" }?.getOrNull(1)?.let { URLDecoder.decode(it, "UTF-8") }
        val errors = listOfNotNull(
            "filename".takeIf { filename.isNullOrBlank() },
            "content_type".takeIf { contentType.isBlank() },
            "file".takeIf { body.isEmpty() },
        )
        if (errors.isNotEmpty()) return invalid(errors)
        val upload = Upload(UUID.randomUUID().toString().replace("-", ""), filename!!, body)
        uploads[upload.token] = upload
        // Zendesk's attachment also carries fields such as its id and content_url; this stub
        // answers only name, type and size.
        val attachment = JSONObject().put("file_name", upload.filename)
            .put("content_type", contentType).put("size", body.size)
        return 201 to JSONObject().put("upload", JSONObject().put("token", upload.token).put("attachment", attachment))
    }

    private fun request(contentType: String, body: ByteArray): Pair<Int, JSONObject> {
        if (!contentType.startsWith("application/json")) return invalid(listOf("content_type"))
        val request = JSONObject(String(body)).getJSONObject("request")
        val requester = request.optJSONObject("requester") ?: JSONObject()
        val comment = request.optJSONObject("comment") ?: JSONObject()
        val tokens = comment.optJSONArray("uploads") ?: JSONArray()
        val found = (0 until tokens.length()).mapNotNull { uploads[tokens.getString(it)] }
        val errors = listOfNotNull(
            "requester.email".takeIf { !requester.optString("email").matches(Regex("[^\\s@]+@[^\\s@]+\\.[^\\s@]+")) },
            "requester.name".takeIf { requester.optString("name").isBlank() },
            "subject".takeIf { request.optString("subject").isBlank() },
            "comment.body".takeIf { comment.optString("body").isBlank() },
            "comment.uploads".takeIf { found.size != tokens.length() },
        )
        if (errors.isNotEmpty()) return invalid(errors)
        val ticket = Ticket(tickets.size + 1L, request, found)
        tickets.add(ticket)
        // Zendesk answers with the full request record; this stub returns only id, subject and
        // status.
        return 201 to JSONObject().put("request", JSONObject().put("id", ticket.id)
            .put("subject", request.getString("subject")).put("status", "new"))
    }

    private fun invalid(fields: List<String>): Pair<Int, JSONObject> {
        val details = JSONObject()
        fields.forEach { details.put(it, JSONArray().put(JSONObject().put("description", "$it is invalid"))) }
        return 422 to JSONObject().put("error", "RecordInvalid")
            .put("description", "Record validation errors").put("details", details)
    }

    override fun close() = server.stop(0)
}
