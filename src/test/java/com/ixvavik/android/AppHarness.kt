package com.ixvavik.android

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.ixvavik.android.services.player.PlayerService
import com.ixvavik.android.ui.MainActivity
import com.ixvavik.stub.StubServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import java.net.URI
import java.time.Duration

// Plays the system's part around the app under Robolectric: the stub server on the api_url port,
// PlayerService created, bound and started as Android would, the main looper run as time passes.
class AppHarness {

    val app = RuntimeEnvironment.getApplication() as IxvavikApp
    val server = StubServer(URI(app.getString(R.string.api_url)).port).apply { start() }
    var service: ServiceController<PlayerService>? = null
    var controller: ActivityController<MainActivity>? = null
    val activity: MainActivity get() = controller!!.get()

    fun launch(intent: Intent = Intent(app, MainActivity::class.java)): MainActivity {
        val playerService = Robolectric.buildService(PlayerService::class.java).create()
        service = playerService
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, PlayerService::class.java), playerService.get().onBind(Intent())
        )
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        shadowOf(app).nextStartedService?.let { playerService.withIntent(it).startCommand(0, 1) }
        idle()
        return activity
    }

    // Runs the main looper, letting the clock follow real time, until the condition holds
    fun waitFor(what: String, timeoutMs: Long = 15000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

    // The visible texts on screen, in layout order
    fun screenTexts(root: View = activity.window.decorView): List<String> {
        if (root.visibility != View.VISIBLE) return emptyList()
        val own = if (root is TextView && root.text.isNotBlank()) listOf(root.text.toString()) else emptyList()
        val children = if (root is ViewGroup) (0 until root.childCount).flatMap { screenTexts(root.getChildAt(it)) } else emptyList()
        return own + children
    }

    fun close() {
        controller?.pause()?.stop()?.destroy()
        service?.destroy()
        server.stop()
    }
}
