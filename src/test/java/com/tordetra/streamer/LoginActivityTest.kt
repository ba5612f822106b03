/*
 * Drives LoginActivity through AppTest.logIn against StubServer. A granted login must store the
 * session in LoginActivity.PREFS and start MainActivity. A refused login, a dropped connection and
 * a blank field must each leave their toast, and the two text links must start ACTION_VIEW
 * intents.
 */
package com.tordetra.streamer

import android.content.Context
import android.content.Intent
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.StubServer

class LoginActivityTest : AppTest() {
    @Test
    fun grantedLoginSavesPrefsOpensMainAndFillsInOnlyRememberedCredentials() {
        // Both passes share one preferences file, so the false pass follows a remembered login and
        // shows that unchecking removes the stored password rather than merely not writing it.
        for (remember in listOf(true, false)) {
            val activity = logIn("Ana", "segredo", remember)

            assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
            val prefs = activity.getSharedPreferences(LoginActivity.PREFS, Context.MODE_PRIVATE)
            assertTrue(prefs.getBoolean(LoginActivity.KEY_LOGGED, false))
            // The user id comes from the stub's user list, while the WebSocket host and port are
            // the stub's own address, so the socket points back at the stub.
            assertEquals(1, prefs.getInt(LoginActivity.KEY_USER_ID, 0))
            assertEquals(StubServer.server.hostName, prefs.getString(LoginActivity.KEY_WEBSOCKET_IP, null))
            assertEquals(StubServer.server.port, prefs.getInt(LoginActivity.KEY_WEBSOCKET_PORT, 0))

            // A new login screen must prefill the password field and checkbox from what was
            // stored.
            val next = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
            assertEquals(if (remember) "segredo" else null, prefs.getString(LoginActivity.KEY_PASSWORD, null))
            assertEquals(if (remember) "segredo" else "", next.findViewById<EditText>(R.id.edtPassword).text.toString())
            assertEquals(remember, next.findViewById<CheckBox>(R.id.chkRemember).isChecked)
        }
    }

    @Test
    fun refusedLoginShowsTheServerMessage() {
        val activity = logIn("ana", "errada")

        assertFalse(activity.isFinishing)
        assertEquals("Usuário ou senha inválidos", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun networkFailureShowsToast() {
        // Every request is cut at connection start, and AppTest's @Before restores the normal
        // dispatcher for the next test.
        StubServer.server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START)
        }
        logIn("ana", "segredo")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Falha de rede: "))
    }

    @Test
    fun emptyFieldShowsToast() {
        // A password made only of a space counts as missing.
        logIn("ana", " ")

        assertEquals("Preencha usuário e senha", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun linksOpenThePortalPages() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        for ((link, url) in listOf(
            R.id.tvForgot to "https://app-portal.example/wp-login.php?action=lostpassword",
            R.id.tvRegister to "https://app-portal.example/inscricao/"
        )) {
            activity.findViewById<TextView>(link).performClick()
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(url, intent.dataString)
        }
    }
}
