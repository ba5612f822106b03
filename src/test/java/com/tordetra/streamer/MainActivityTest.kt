/*
 * Exercises MainActivity under Robolectric, with StubServer as both REST API and WebSocket peer.
 * It covers routing to the setup screens, a full session from connect through factor-scaled
 * latency to disconnect, and reconnection after the server drops the socket. setUpSession reaches
 * the main screen through a real login plus setup preferences written directly.
 * firstWebSocketAnswers lets a test script the first socket while later sockets get the stub's
 * echo.
 */
package com.tordetra.streamer

import android.content.Context
import android.widget.TextView
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

class MainActivityTest : AppTest() {
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()

    /** Login de ana (fator 1.5) pela LoginActivity e a configuração RTMP concluída. */
    private fun setUpSession() {
        logIn("ana", "segredo")
        RuntimeEnvironment.getApplication().getSharedPreferences("AppSettings", Context.MODE_PRIVATE).edit()
            .putString("last_rtmp_url", "rtmp://local/live").putString("orientation", "portrait")
            .putString("resolution", "1280x720").putBoolean("setup_completed", true).commit()
        // StubServer is a shared object, so calls recorded by earlier tests are cleared before the
        // session starts.
        StubServer.calls.clear()
    }

    /** A primeira conexão WebSocket é atendida por este ouvinte; as seguintes, pelo stand-in. */
    private fun firstWebSocketAnswers(listener: WebSocketListener) {
        var first = true
        StubServer.server.dispatcher = object : Dispatcher() {
            // Path "/" is the WebSocket upgrade, as in StubServer.dispatch, and every other
            // request and each later socket gets the stub's normal handling.
            override fun dispatch(request: RecordedRequest) = if (request.path == "/" && first) {
                first = false
                MockResponse().withWebSocketUpgrade(listener)
            } else StubServer.dispatch(request)
        }
    }

    @Test
    fun startRoutesToSetupUntilLoginAndRtmpAreDone() {
        // With no preferences stored, launching goes straight to InitialSetupActivity.
        var next = shadowOf(launch().get()).nextStartedActivity
        assertEquals(InitialSetupActivity::class.java.name, next.component!!.className)

        logIn("ana", "segredo")
        next = shadowOf(launch().get()).nextStartedActivity
        assertEquals(UrlInputActivity::class.java.name, next.component!!.className)
        // With no first-screen choice, orientation falls back to portrait, and 1280x720 is
        // expected as its resolution.
        assertEquals("portrait", next.getStringExtra("orientation"))
        assertEquals("1280x720", next.getStringExtra("resolution"))
    }

    @Test
    fun mainScreenSessionConnectsAppliesTheFactorToLatencyAndDisconnects() {
        setUpSession()
        // O servidor devolve um horário de 1 s atrás: com o fator 1.5, a latência fica perto de 1500 ms
        firstWebSocketAnswers(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                webSocket.send((System.currentTimeMillis() - 1000).toString())
            }
        })
        val main = launch()
        val text = { id: Int -> main.get().findViewById<TextView>(id).text.toString() }
        idleUntil { StubServer.calls.any { it.startsWith("latency") } }

        assertEquals(
            "connect {\"user_id\":\"1\",\"rtmp_url\":\"rtmp://local/live\",\"orientation\":\"portrait\",\"resolution\":\"1280x720\"}",
            StubServer.calls.first { it.startsWith("connect") }
        )
        assertEquals("Servidor: Servidor Local", text(R.id.txtServerName))
        assertEquals("Fator de correção: 1.5", text(R.id.txtCorrectionFactor))
        val latency = Regex("\"latency\":\"([0-9.]+)\"").find(StubServer.calls.first { it.startsWith("latency") })!!.groupValues[1]
        // The stamp is 1000 ms old plus the round trip, so latency = 1.5 × (1000 + elapsed), and
        // the bound of 1800 allows up to 200 ms elapsed.
        assertTrue(latency.toDouble() in 1500.0..1800.0)
        // The label is set through runOnUiThread, so the main looper must run before it matches.
        idleUntil { text(R.id.txtLatency) == "Latência: $latency ms" }

        // Destroying the screen must still send disconnect from the background scope started in
        // onDestroy.
        main.pause().stop().destroy()
        idleUntil { StubServer.calls.contains("disconnect {\"user_id\":\"1\"}") }
    }

    @Test
    fun webSocketDroppedByTheServerReconnectsAfterThePause() {
        setUpSession()
        var dropped = 0L
        firstWebSocketAnswers(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // A server close with 1001 leads MainActivity through onClosing and onClosed to
                // reconnect.
                webSocket.close(1001, "fim")
                dropped = System.currentTimeMillis()
            }
        })
        val main = launch()
        val status = main.get().findViewById<TextView>(R.id.txtWebSocketStatus)
        idleUntil { status.text == "WebSocket: fechado" }
        // Reconectado ao eco do stand-in, a latência volta a ser enviada
        idleUntil { StubServer.calls.any { it.startsWith("latency") } }

        // The first latency report follows the new socket's first echo directly, so this bound
        // shows that reconnection waits at least 2 s.
        assertTrue(System.currentTimeMillis() - dropped >= 2000)
        main.destroy()
    }
}
