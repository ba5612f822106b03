// O início do app aqui, onde o Robolectric é o host Android: sobe o StubServer, aponta o ApiClient
// para ele, abre a atividade MAIN/LAUNCHER do manifesto, segue as telas que ela abre e imprime o
// que cada uma mostra. Roda com: mvn -q test -Dtest=Start
package stubs

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.children
import com.tordetra.streamer.network.ApiClient
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        ApiClient.baseUrl = StubServer.baseUrl
        val app = RuntimeEnvironment.getApplication()
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            val activity = Robolectric.buildActivity(type, intent).setup().get()
            println("== ${type.simpleName}")
            show(activity.window.decorView)
            intent = shadowOf(app).nextStartedActivity
        }
    }

    private fun show(view: View) {
        if (view is TextView) println(view.text.ifEmpty { view.hint ?: "" })
        if (view is ViewGroup) view.children.forEach(::show)
    }
}
