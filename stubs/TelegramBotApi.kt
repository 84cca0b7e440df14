/*
 * A stand-in for Telegram's Bot API, which this machine cannot reach: a local HTTP server that
 * answers sendMessage only, as the real API answers a good call, a wrong token and a missing chat,
 * and keeps each message it is given for its chat. Not Telegram's code; used by the tests, with
 * the system property readysendgo.telegram pointing the app at url.
 */
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class TelegramBotApi(private val token: String, private val chats: Set<String>) : AutoCloseable {
    /** Every text given, by chat id. */
    val messages = ConcurrentHashMap<String, MutableList<String>>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex ->
            val call = Regex("^/bot([^/]+)/sendMessage$").find(ex.requestURI.path)
            val form = ex.requestBody.readBytes().decodeToString().split('&').filter { '=' in it }
                .associate { p -> p.split('=', limit = 2).map { URLDecoder.decode(it, "UTF-8") }.let { it[0] to it[1] } }
            val chat = form["chat_id"].orEmpty()
            val text = form["text"].orEmpty()
            val (code, answer) = when {
                call == null -> 404 to error(404, "Not Found")
                call.groupValues[1] != token -> 401 to error(401, "Unauthorized")
                chat !in chats -> 400 to error(400, "Bad Request: chat not found")
                text.isEmpty() -> 400 to error(400, "Bad Request: message text is empty")
                else -> {
                    val kept = messages.getOrPut(chat) { mutableListOf() }
                    val id = synchronized(kept) { kept += text; messages.values.sumOf { it.size } }
                    200 to JSONObject().put("ok", true).put(
                        "result", JSONObject().put("message_id", id).put("chat", JSONObject().put("id", chat))
                            .put("date", System.currentTimeMillis() / 1000).put("text", text)
                    )
                }
            }
            val bytes = answer.toString().toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    private fun error(code: Int, description: String) =
        JSONObject().put("ok", false).put("error_code", code).put("description", description)

    override fun close() = server.stop(0)
}
