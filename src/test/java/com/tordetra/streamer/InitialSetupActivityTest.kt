/*
 * Clicks each orientation button on a new InitialSetupActivity and checks the recommended
 * resolution text, GlobalConfig.selectedOrientation and the saved selected_orientation. It also
 * checks that the next screen is LoginActivity with the orientation and resolution extras.
 */
package com.tordetra.streamer

import android.content.Context
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class InitialSetupActivityTest : AppTest() {
    @Test
    fun eachOrientationShowsItsResolutionAndOpensLogin() {
        for ((button, orientation, resolution) in listOf(
            Triple(R.id.buttonPortrait, "portrait", "1280x720"),
            Triple(R.id.buttonLandscape, "landscape", "1920x1080")
        )) {
            // A new activity for each case, so nextStartedActivity holds only the intent this
            // click started.
            val activity = Robolectric.buildActivity(InitialSetupActivity::class.java).setup().get()
            activity.findViewById<TextView>(button).performClick()

            assertEquals("Resolução recomendada: $resolution", activity.findViewById<TextView>(R.id.txtRecommendedResolution).text)
            assertEquals(orientation, GlobalConfig.selectedOrientation)
            val prefs = activity.getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
            assertEquals(orientation, prefs.getString("selected_orientation", null))
            val next = shadowOf(activity).nextStartedActivity
            assertEquals(LoginActivity::class.java.name, next.component!!.className)
            assertEquals(orientation, next.getStringExtra("orientation"))
            assertEquals(resolution, next.getStringExtra("resolution"))
        }
    }
}
