/*
 * Checks UrlInputActivity opened with landscape and 1920x1080 extras. Completing setup must save
 * the trimmed URL with the orientation and resolution and then start MainActivity. A QR scan
 * result fills the field while a cancelled scan only shows a toast, and an empty URL blocks
 * completion.
 */
package com.tordetra.streamer

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.widget.EditText
import android.widget.TextView
import com.google.zxing.client.android.Intents
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class UrlInputActivityTest : AppTest() {
    private fun open(): UrlInputActivity {
        val intent = Intent().putExtra("orientation", "landscape").putExtra("resolution", "1920x1080")
        return Robolectric.buildActivity(UrlInputActivity::class.java, intent).setup().get()
    }

    @Test
    fun typedUrlCompletesSetupAndIsFilledInNextTime() {
        val activity = open()
        // The orientation extra locks the screen orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        // The spaces around the URL must not reach the stored value.
        activity.findViewById<EditText>(R.id.edtRtmpUrl).setText(" rtmp://local/live ")
        activity.findViewById<TextView>(R.id.buttonCompleteSetup).performClick()

        val prefs = activity.getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
        assertEquals("rtmp://local/live", prefs.getString("last_rtmp_url", null))
        assertEquals("landscape", prefs.getString("orientation", null))
        assertEquals("1920x1080", prefs.getString("resolution", null))
        assertTrue(prefs.getBoolean("setup_completed", false))
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // A second opening prefills the field from last_rtmp_url.
        assertEquals("rtmp://local/live", open().findViewById<EditText>(R.id.edtRtmpUrl).text.toString())
    }

    @Test
    fun scannedQrFillsTheFieldAndCancelShowsToast() {
        val activity = open()
        // The OK result with a URL runs first, then a cancel with no data, and the field must keep
        // the scanned URL through the cancel.
        for (result in listOf(Intent().putExtra(Intents.Scan.RESULT, "rtmp://qr/live"), null)) {
            activity.findViewById<TextView>(R.id.buttonScanQR).performClick()
            // The click must start the zxing scanner for a result rather than as a plain activity.
            val scan = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intents.Scan.ACTION, scan.intent.action)
            shadowOf(activity).receiveResult(scan.intent, if (result == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, result)
        }
        assertEquals("rtmp://qr/live", activity.findViewById<EditText>(R.id.edtRtmpUrl).text.toString())
        assertEquals("Escaneio cancelado", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun emptyUrlShowsToast() {
        val activity = open()
        activity.findViewById<TextView>(R.id.buttonCompleteSetup).performClick()

        assertEquals("Por favor, insira a URL RTMP.", ShadowToast.getTextOfLatestToast())
        // Neither finishing nor starting another screen.
        assertFalse(activity.isFinishing)
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
