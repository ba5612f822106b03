// Stand-in do servidor do serviço, que não pode ser obtido aqui: a API REST em
// wp-json/streamer/v1/ e o WebSocket cujo endereço o login devolve. Roda sobre o MockWebServer
// do okhttp; os usuários vêm de stubs/users.csv.
package stubs

import com.google.gson.Gson
import java.io.File
import java.util.Collections
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

object StubServer : Dispatcher() {
    private val gson = Gson()

    // username -> [username, user_id, password, server_name, correction_factor]
    private val users = File("stubs/users.csv").readLines().drop(1).map { it.split(",") }.associateBy { it[0] }

    /** O que connect, disconnect e latency receberam, uma linha cada. */
    val calls: MutableList<String> = Collections.synchronizedList(mutableListOf())

    val server = MockWebServer().also { it.dispatcher = this }

    /** Sobe o servidor no primeiro uso; a base que o ApiClient deve usar. */
    val baseUrl: String by lazy {
        server.start()
        server.url("/wp-json/").toString()
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val body = request.body.readUtf8()
        return when (val path = url.encodedPath().removePrefix("/wp-json/streamer/v1/")) {
            "login" -> login(gson.fromJson(body, Map::class.java))
            "correction-factor" -> users.values.find { it[1] == url.queryParameter("user_id") }
                ?.let { json(mapOf("correctionFactor" to it[4].toDouble())) }
                ?: MockResponse().setResponseCode(404)
            "connect", "disconnect", "latency" -> {
                println("$path $body")
                calls += "$path $body"
                MockResponse()
            }
            "/" -> MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) {
                    webSocket.send(text)
                }
            })
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun login(req: Map<*, *>): MockResponse {
        val user = users[req["username"]]
        if (user == null || user[2] != req["password"]) {
            return json(mapOf("access_granted" to false, "message" to "Usuário ou senha inválidos"))
        }
        return json(
            mapOf(
                "access_granted" to true,
                "user_id" to user[1].toInt(),
                "server_name" to user[3],
                "server_ip" to server.hostName,
                "rtmp_server_ip" to server.hostName,
                "websocket_server_ip" to server.hostName,
                "websocket_server_port" to server.port
            )
        )
    }

    private fun json(body: Any) = MockResponse().setHeader("Content-Type", "application/json").setBody(gson.toJson(body))
}
