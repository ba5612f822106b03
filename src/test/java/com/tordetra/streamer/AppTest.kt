package com.tordetra.streamer

import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import com.tordetra.streamer.network.ApiClient
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.StubServer

/** Base dos testes: o ApiClient aponta para o StubServer, que volta a responder por si. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @Before
    fun useStub() {
        ApiClient.baseUrl = StubServer.baseUrl
        // Tests replace the dispatcher on the shared server, so it is put back before every test.
        StubServer.server.dispatcher = StubServer
    }

    /** Roda o looper principal até a condição valer (as respostas chegam por Dispatchers.Main). */
    fun idleUntil(condition: () -> Boolean) {
        // 200 tries of 50 ms give about 10 s before the test fails.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(50)
        }
        fail("condição não atingida")
    }

    /** Entra pela LoginActivity; devolve a tela depois que ela abre a MainActivity ou mostra um aviso. */
    fun logIn(user: String, password: String, remember: Boolean = false): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.edtUsername).setText(user)
        activity.findViewById<EditText>(R.id.edtPassword).setText(password)
        activity.findViewById<CheckBox>(R.id.chkRemember).isChecked = remember
        activity.findViewById<View>(R.id.btnLogin).performClick()
        // Either outcome ends the wait: finishing means a granted login, and a toast means a
        // refusal or an error.
        idleUntil { activity.isFinishing || ShadowToast.getLatestToast() != null }
        return activity
    }
}
