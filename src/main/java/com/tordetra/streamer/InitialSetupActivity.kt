/*
 * Lets the user choose portrait or landscape before logging in. Each button click records the
 * choice in GlobalConfig and in SharedPreferences, picks a recommended resolution, shows it, then
 * opens LoginActivity with both values and closes this screen. The views must be bound in onCreate
 * before any click reaches processOrientation, which uses the recommendation text view.
 */
package com.tordetra.streamer

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class InitialSetupActivity : AppCompatActivity() {

    companion object {
        const val DEFAULT_PORTRAIT_RESOLUTION = "1920x1080"
        const val DEFAULT_LANDSCAPE_RESOLUTION = "1920x1080"
    }

    private lateinit var buttonPortrait: Button
    private lateinit var buttonLandscape: Button
    private lateinit var txtRecommendedResolution: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_initial_setup)

        // Inicializar elementos da UI
        buttonPortrait = findViewById(R.id.buttonPortrait)
        buttonLandscape = findViewById(R.id.buttonLandscape)
        txtRecommendedResolution = findViewById(R.id.txtRecommendedResolution)

        // Exibe instrução inicial
        txtRecommendedResolution.text = "Selecione uma orientação para ver a resolução recomendada."

        buttonPortrait.setOnClickListener { processOrientation("portrait") }
        buttonLandscape.setOnClickListener { processOrientation("landscape") }
    }

    /**
     * Any value other than "landscape" takes the portrait path: "portrait" yields 1280x720 and is
     * stored in portraitResolution, while "landscape" yields 1920x1080 in landscapeResolution.
     */
    private fun processOrientation(orientation: String) {
        // Atualiza as configurações globais com a orientação escolhida
        GlobalConfig.selectedOrientation = orientation

        // Salva em SharedPreferences
        val prefs = getSharedPreferences("AppSettings", MODE_PRIVATE)
        // apply() saves the orientation in the background, so navigation below goes ahead without
        // waiting for the write to finish.
        with(prefs.edit()) {
            putString("selected_orientation", orientation)
            apply()
        }

        // Define a resolução recomendada de acordo com a orientação
        val recommended = if (orientation == "landscape") {
            DEFAULT_LANDSCAPE_RESOLUTION
        } else {
            "1280x720"
        }

        // Atualiza o GlobalConfig e a interface
        if (orientation == "landscape") {
            GlobalConfig.landscapeResolution = recommended
        } else {
            GlobalConfig.portraitResolution = recommended
        }
        txtRecommendedResolution.text = "Resolução recomendada: $recommended"

        // Navega para a tela de login, passando as informações
        navigateToLogin(orientation, recommended)
    }

    private fun navigateToLogin(orientation: String, resolution: String) {
        // Sends the same orientation and resolution just written to GlobalConfig, so the next
        // screen can read them from the intent.
        val intent = Intent(this, LoginActivity::class.java).apply {
            putExtra("orientation", orientation)
            putExtra("resolution", resolution)
        }
        startActivity(intent)
        // Finishing removes this screen from the back stack, so pressing back from login does not
        // return here.
        finish()
    }
}
