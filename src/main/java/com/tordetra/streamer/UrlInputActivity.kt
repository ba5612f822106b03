/*
 * Collects an RTMP URL, typed or read from a QR code, and stores it in the AppSettings preferences
 * with the orientation and resolution passed in by the Intent. It then marks setup as done and
 * hands over to MainActivity. The orientation extra also locks the screen before the layout is
 * inflated.
 */
package com.tordetra.streamer

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

class UrlInputActivity : AppCompatActivity() {

    private lateinit var txtOrientation: TextView
    private lateinit var txtResolution: TextView
    private lateinit var edtRtmpUrl: EditText
    private lateinit var buttonScanQR: Button
    private lateinit var buttonCompleteSetup: Button

    // Configura o scanner QR
    private val qrLauncher =
        registerForActivityResult(ScanContract()) { result ->
            if (result?.contents != null) {
                // Scanned text replaces whatever the field holds; a null result or null contents
                // counts as a cancelled scan.
                edtRtmpUrl.setText(result.contents)
            } else {
                Toast.makeText(this, "Escaneio cancelado", Toast.LENGTH_SHORT).show()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {

        // --- Lê orientação vinda do Intent e aplica em nativo ---
        val req = intent.getStringExtra("orientation") ?: "portrait"

        // Set before super.onCreate and setContentView. A missing extra locks portrait, and any
        // value other than the two listed, such as "auto", leaves the choice to the system.
        requestedOrientation = when (req) {
            "landscape" -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            "portrait"  -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            else        -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_url_input)

        // Referenciar views
        txtOrientation = findViewById(R.id.txtOrientation)
        txtResolution = findViewById(R.id.txtResolution)
        edtRtmpUrl = findViewById(R.id.edtRtmpUrl)
        buttonScanQR = findViewById(R.id.buttonScanQR)
        buttonCompleteSetup = findViewById(R.id.buttonCompleteSetup)

        // Recuperar dados do Intent
        val orientation = intent.getStringExtra("orientation") ?: ""
        val resolution = intent.getStringExtra("resolution") ?: ""

        // Missing extras are shown, and later saved, as empty strings, even though the lock above
        // treats a missing orientation as portrait.
        txtOrientation.text = "Orientação selecionada: $orientation"
        txtResolution.text = "Resolução recomendada: $resolution"

        // Preenche campo RTMP com último salvo, se houver
        val prefs = getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
        val lastUrl = prefs.getString("last_rtmp_url", "")
        // With no saved URL, only a hint is shown, so the field stays empty and the finish button
        // refuses until something is entered.
        if (!lastUrl.isNullOrEmpty()) edtRtmpUrl.setText(lastUrl) else edtRtmpUrl.hint="rtmp://"

        // Botão QR
        buttonScanQR.setOnClickListener {
            val options = ScanOptions()
            options.setDesiredBarcodeFormats(ScanOptions.QR_CODE) // QR apenas
            options.setPrompt("Apunta al QR")                 // Texto no visor
            options.setCameraId(0)                                 // Câmera traseira (0)
            options.setBeepEnabled(true)                           // Som de captura
            options.setBarcodeImageEnabled(true)                   // Salva imagem do QR
            // The scanned value comes back through qrLauncher's callback.
            qrLauncher.launch(options)

        }

        // Botão concluir configuração inicial
        buttonCompleteSetup.setOnClickListener {
            // Trimming makes a whitespace-only entry count as empty.
            val rtmpUrl = edtRtmpUrl.text.toString().trim()

            if (rtmpUrl.isEmpty()) {
                Toast.makeText(this, "Por favor, insira a URL RTMP.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Salvar configuração completa
            prefs.edit {
                // The flag is saved in the same edit as the URL, orientation and resolution.
                putString("last_rtmp_url", rtmpUrl)
                putString("orientation", orientation)
                putString("resolution", resolution)
                putBoolean("setup_completed", true)
            }

            Toast.makeText(this, "Configuração concluída.", Toast.LENGTH_SHORT).show()

            // Ir para a tela principal (MainActivity)
            startActivity(Intent(this, MainActivity::class.java))
            // Closing this screen keeps Back in MainActivity from returning to it.
            finish()
        }
    }
}
