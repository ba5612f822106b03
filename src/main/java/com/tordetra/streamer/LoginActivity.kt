/*
 * Shows a login screen that fills in remembered credentials, shows the globally chosen orientation
 * and resolution, and sends the typed username and password to the login API. The request runs on
 * the IO dispatcher, and its result is handled back on the main thread. When the response is
 * successful and grants access, the login data is stored in the PREFS preferences, then
 * MainActivity starts and this activity finishes. Any other outcome shows a toast. onCreate binds
 * the views and opens sharedPreferences before anything reads or writes them.
 */
package com.tordetra.streamer

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.tordetra.streamer.databinding.ActivityLoginBinding
import com.tordetra.streamer.network.ApiClient
import com.tordetra.streamer.network.LoginRequest
import com.tordetra.streamer.network.LoginResponse

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginActivity : AppCompatActivity() {

    private lateinit var edtUser: EditText
    private lateinit var edtPass: EditText
    private lateinit var btnLogin: Button
    private lateinit var tvForgot: TextView
    private lateinit var tvRegister: TextView
    private lateinit var txtOrientation: TextView
    private lateinit var txtResolution: TextView
    private lateinit var chkRemember: CheckBox
    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var binding: ActivityLoginBinding

    /**
     * Keys under which saveCredentials writes the login state, user and server endpoints into the
     * PREFS file; loadSavedCredentials reads back only the user, password and remember flag.
     */
    companion object {
        const val PREFS = "AppPrefs"
        const val KEY_LOGGED = "logged_in"
        const val KEY_IP = "server_ip"
        const val KEY_NAME = "server_name"
        const val KEY_USER = "username"
        const val KEY_PASSWORD = "password"
        const val KEY_REMEMBER_ME = "remember_me"
        const val KEY_PORT = "server_port"
        const val KEY_RTMP_IP = "rtmp_server_ip"
        const val KEY_WEBSOCKET_IP = "websocket_server_ip"
        const val KEY_WEBSOCKET_PORT = "websocket_server_port"
        const val KEY_USER_ID = "user_id"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Inicialize as views
        edtUser = binding.edtUsername
        edtPass = binding.edtPassword
        btnLogin = binding.btnLogin
        tvForgot = binding.tvForgot
        tvRegister = binding.tvRegister
        txtOrientation = binding.txtOrientation
        txtResolution = binding.txtResolution
        chkRemember = binding.chkRemember

        // This must come after the views are bound and before loadSavedCredentials, which reads
        // these preferences and writes into the checkbox and text fields.
        sharedPreferences = getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        loadSavedCredentials()

        // Configuração da resolução com base na seleção global
        val selectedOrientation = GlobalConfig.selectedOrientation
        // Any orientation other than "portrait" or "landscape", including an unset one, falls back
        // to the fixed default.
        val selectedResolution = when (selectedOrientation) {
            "portrait" -> GlobalConfig.portraitResolution
            "landscape" -> GlobalConfig.landscapeResolution
            else -> "1280x720" // Resolução padrão
        }

        // Adicionando logs para depuração
        Log.d("LoginActivity", "Orientation: $selectedOrientation")
        Log.d("LoginActivity", "Resolution: $selectedResolution")

        txtOrientation.text = "Orientação selecionada: $selectedOrientation"
        txtResolution.text = "Resolução recomendada: $selectedResolution"

        // Ações dos botões
        tvForgot.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://app-portal.example/wp-login.php?action=lostpassword")))
        }

        tvRegister.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://app-portal.example/inscricao/")))
        }

        btnLogin.setOnClickListener {
            // The username is trimmed and lowercased, so "  Alice " is sent as "alice"; the
            // password is only trimmed, so its case is kept.
            val username = edtUser.text.toString().trim().lowercase()
            val password = edtPass.text.toString().trim()

            // Adicionando logs para depuração
            Log.d("LoginActivity", "Usuário: $username")

            // The check runs after trimming, so a field holding only spaces counts as empty and no
            // request is made.
            if (username.isEmpty() || password.isEmpty()) {
                Toast.makeText(this, "Preencha usuário e senha", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // The network call runs off the main thread; toasts and startActivity need the UI
            // thread, so each outcome switches back with withContext(Dispatchers.Main).
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val response = ApiClient.service.login(
                        LoginRequest(username, password)
                    )

                    // Adicionando logs para depuração
                    Log.d("LoginActivity", "Resposta da API: ${response.isSuccessful}")
                    Log.d("LoginActivity", "Corpo da resposta: ${response.body()}")

                    withContext(Dispatchers.Main) {
                        val resp = response.body()
                        // All three conditions must hold. An HTTP success whose body has
                        // accessGranted false still takes the else branch and shows the server's
                        // message when it is present.
                        if (response.isSuccessful && resp != null && resp.accessGranted) {
                            // Adicionando logs para depuração
                            Log.d("LoginActivity", "Servidor IP: ${resp.serverIp}")
                            Log.d("LoginActivity", "Nome do Servidor: ${resp.serverName}")

                            // Credentials are stored before navigating; apply updates the
                            // in-memory preferences at once, so MainActivity can read them even
                            // while the disk write is pending.
                            saveCredentials(username, password, resp)
                            Log.d("LoginActivity", "Navegando para MainActivity")
                            startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                            finish()
                        } else {
                            Log.e("LoginActivity", "Falha na autenticação")
                            Toast.makeText(
                                this@LoginActivity,
                                resp?.message ?: "Erro ao autenticar",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                } catch (e: Exception) {
                    // This catches any exception from the request or from the main-thread block
                    // above, and shows its localized message instead of crashing the coroutine.
                    Log.e("LoginActivity", "Erro de rede", e)
                    withContext(Dispatchers.Main) {
                        Toast.makeText(
                            this@LoginActivity,
                            "Falha de rede: ${e.localizedMessage}",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
        }
    }

    /**
     * Stages every value in one editor and commits it once with apply. The password is kept only
     * when the remember box is checked; otherwise any previously stored password is removed.
     */
    fun saveCredentials(username: String, password: String, loginResponse: LoginResponse) {
        val editor = sharedPreferences.edit()
        editor.putBoolean(KEY_LOGGED, true)
        editor.putString(KEY_IP, loginResponse.serverIp)
        editor.putString(KEY_NAME, loginResponse.serverName)
        editor.putString(KEY_USER, username)
        editor.putInt(KEY_USER_ID, loginResponse.userId)
        if (chkRemember.isChecked) {
            editor.putString(KEY_PASSWORD, password)
            editor.putBoolean(KEY_REMEMBER_ME, true)
        } else {
            editor.remove(KEY_PASSWORD)
            editor.putBoolean(KEY_REMEMBER_ME, false)
        }
        editor.putInt(KEY_PORT, 1935) // porta RTMP padrão
        editor.putString(KEY_RTMP_IP, loginResponse.rtmpServerIp ?: loginResponse.serverIp) // IP do servidor RTMP, fallback para serverIp se nulo
        editor.putString(KEY_WEBSOCKET_IP, loginResponse.websocketServerIp ?: loginResponse.serverIp) // IP do servidor WebSocket, fallback para serverIp
        editor.putInt(KEY_WEBSOCKET_PORT, loginResponse.websocketServerPort ?: 1936) // porta WebSocket, fallback para 1936
        editor.apply()
    }

    /**
     * The checkbox always mirrors the stored flag, so a later save keeps the same choice unless
     * the user changes it. The fields are filled only when the flag is set, and a missing key
     * yields empty text.
     */
    private fun loadSavedCredentials() {
        val rememberMe = sharedPreferences.getBoolean(KEY_REMEMBER_ME, false)
        chkRemember.isChecked = rememberMe
        if (rememberMe) {
            edtUser.setText(sharedPreferences.getString(KEY_USER, ""))
            edtPass.setText(sharedPreferences.getString(KEY_PASSWORD, ""))
        }
    }
}
