/*
 * Runs the main streaming screen. On create it sends the user to the login or RTMP setup screens
 * until both are done. Otherwise it shows the saved server, RTMP URL and resolution, then, on one
 * background coroutine, runs runFetchCorrectionFactor, reports connect to the API and opens a
 * WebSocket. Each timestamp the socket echoes back becomes a latency scaled by factor, which is
 * shown and posted to the API, and the next timestamp follows 2 s later. A close or failure leads
 * to reconnect unless the screen is finishing, and onDestroy closes the socket and reports
 * disconnect.
 */
package com.tordetra.streamer

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.tordetra.streamer.network.ApiClient
import com.tordetra.streamer.network.ApiService
import com.tordetra.streamer.util.CameraUtils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class MainActivity : AppCompatActivity() {

    private lateinit var txtServerName: TextView
    private lateinit var txtRtmpUrl: TextView
    private lateinit var txtResolution: TextView
    private lateinit var txtCorrectionFactor: TextView
    private lateinit var txtLatency: TextView
    private lateinit var txtWebSocketStatus: TextView
    private lateinit var prefs: SharedPreferences

    // Não se chama correctionFactor: a propriedade colidiria com setCorrectionFactor(Double).
    @Volatile
    private var factor = 1.0
    /**
     * Stays 0 until onCreate reads it, and is sent as text in every connect, latency and
     * disconnect body.
     */
    private var userId = 0
    private var webSocket: WebSocket? = null
    /**
     * One client serves every socket, including those opened again by reconnect.
     */
    private val client = OkHttpClient()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = getSharedPreferences(LoginActivity.PREFS, Context.MODE_PRIVATE)
        val settings = getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
        // The first-screen choice picks which GlobalConfig resolution is forwarded to
        // UrlInputActivity and is the fallback for the saved values below.
        val selectedOrientation = settings.getString("selected_orientation", null) ?: "portrait"
        val selectedResolution = if (selectedOrientation == "landscape") {
            GlobalConfig.landscapeResolution
        } else {
            GlobalConfig.portraitResolution
        }

        // Encaminha para as telas de configuração até que login e RTMP estejam prontos
        if (!prefs.getBoolean(LoginActivity.KEY_LOGGED, false)) {
            startActivity(Intent(this, InitialSetupActivity::class.java))
            finish()
            // Returning here leaves the view fields uninitialized, which is how onDestroy knows to
            // skip the session teardown.
            return
        }
        // Login is checked first, so a logged-out user always lands on InitialSetupActivity even
        // when setup_completed is set.
        if (!settings.getBoolean("setup_completed", false)) {
            startActivity(Intent(this, UrlInputActivity::class.java).apply {
                putExtra("orientation", selectedOrientation)
                putExtra("resolution", selectedResolution)
            })
            finish()
            return
        }

        setContentView(R.layout.activity_main)
        txtServerName = findViewById(R.id.txtServerName)
        txtRtmpUrl = findViewById(R.id.txtRtmpUrl)
        txtResolution = findViewById(R.id.txtResolution)
        txtCorrectionFactor = findViewById(R.id.txtCorrectionFactor)
        txtLatency = findViewById(R.id.txtLatency)
        txtWebSocketStatus = findViewById(R.id.txtWebSocketStatus)

        userId = prefs.getInt(LoginActivity.KEY_USER_ID, 0)
        val rtmpUrl = settings.getString("last_rtmp_url", "") ?: ""
        val orientation = settings.getString("orientation", null) ?: selectedOrientation
        val resolution = settings.getString("resolution", null) ?: selectedResolution

        // A câmera traseira suporta a resolução "LxA"?
        val size = resolution.split("x").mapNotNull { it.toIntOrNull() }
        // "1280x720" gives [1280, 720] and is checked against the camera, while "1280x" yields one
        // number and is reported unsupported without querying it.
        val supported = size.size == 2 && CameraUtils.isResolutionSupported(this, size[0], size[1])

        txtServerName.text = "Servidor: ${prefs.getString(LoginActivity.KEY_NAME, "")}"
        txtRtmpUrl.text = "URL RTMP: $rtmpUrl"
        txtResolution.text = "Resolução: $resolution " +
            if (supported) "(suportada pela câmera)" else "(não suportada pela câmera)"
        txtLatency.text = "Latência: -"
        setCorrectionFactor(factor)

        // callApi logs errors instead of throwing, so a failed connect still lets the WebSocket
        // open, and this scope is not cancelled with the activity.
        CoroutineScope(Dispatchers.IO).launch {
            runFetchCorrectionFactor(userId)
            callApi("connect") {
                connect(
                    mapOf(
                        "user_id" to userId.toString(),
                        "rtmp_url" to rtmpUrl,
                        "orientation" to orientation,
                        "resolution" to resolution
                    )
                )
            }
            // Abre depois do fator, para que a primeira latência já o use
            initWebSocket()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Encaminhada às telas de configuração, a tela não abriu sessão
        if (!::txtWebSocketStatus.isInitialized) return
        // Code 1000 is a normal closure, and the listener's close callbacks then reach reconnect,
        // which will not reopen a finishing or destroyed screen.
        webSocket?.close(1000, null)
        CoroutineScope(Dispatchers.IO).launch {
            callApi("disconnect") { disconnect(mapOf("user_id" to userId.toString())) }
        }
    }

    fun setCorrectionFactor(factor: Double) {
        this.factor = factor
        txtCorrectionFactor.text = "Fator de correção: $factor"
    }

    fun initWebSocket() {
        val ip = prefs.getString(LoginActivity.KEY_WEBSOCKET_IP, "")
        val port = prefs.getInt(LoginActivity.KEY_WEBSOCKET_PORT, 1936)
        showStatus("WebSocket: conectando")
        webSocket = client.newWebSocket(Request.Builder().url("ws://$ip:$port").build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                showStatus("WebSocket: conectado")
                // First ping: the current epoch milliseconds as decimal text.
                webSocket.send(System.currentTimeMillis().toString())
            }

            // O servidor devolve o horário enviado: a diferença é a latência
            override fun onMessage(webSocket: WebSocket, text: String) {
                // The next ping is sent only from this handler, so a non-numeric reply ends the
                // ping loop on this socket.
                val sent = text.toLongOrNull() ?: return
                // A stamp sent 1000 ms ago with factor 1.5 gives 1500.0, a Double, so the label
                // reads "Latência: 1500.0 ms".
                val latency = (System.currentTimeMillis() - sent) * factor
                runOnUiThread { txtLatency.text = "Latência: $latency ms" }
                CoroutineScope(Dispatchers.IO).launch {
                    callApi("latency") {
                        sendLatency(mapOf("user_id" to userId.toString(), "latency" to latency.toString()))
                    }
                    // The pause runs on a coroutine so the listener thread is not blocked, and
                    // pings are spaced by 2 s plus the API call time.
                    delay(2000)
                    webSocket.send(System.currentTimeMillis().toString())
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Echoing the close completes the handshake so that onClosed follows.
                webSocket.close(code, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                reconnect("WebSocket: fechado")
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Log.e("MainActivity", "Falha no WebSocket: ${t.message}")
                reconnect("WebSocket: falhou")
            }
        })
    }

    private fun reconnect(status: String) {
        showStatus(status)
        // The status is set first, so even a finishing screen shows why the socket ended.
        if (isFinishing || isDestroyed) return
        CoroutineScope(Dispatchers.IO).launch { reconnectWebSocket() }
    }

    private fun showStatus(status: String) {
        runOnUiThread { txtWebSocketStatus.text = status }
    }

    /** Falhas só são registradas, como em runFetchCorrectionFactor. */
    private suspend fun callApi(name: String, call: suspend ApiService.() -> retrofit2.Response<Unit>) {
        // call runs with ApiClient.service as receiver, so callers write connect(...) directly,
        // and neither a non-2xx code nor an exception reaches the caller.
        try {
            val response = ApiClient.service.call()
            if (!response.isSuccessful) Log.w("MainActivity", "Erro da API em $name: ${response.code()}")
        } catch (e: Exception) {
            Log.e("MainActivity", "Erro em $name: ${e.message}")
        }
    }
}
