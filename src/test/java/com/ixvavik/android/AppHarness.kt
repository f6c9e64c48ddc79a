package com.ixvavik.android

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.ixvavik.android.model.auth.SignModel
import com.ixvavik.android.services.player.PlayerService
import com.ixvavik.android.ui.MainActivity
import com.ixvavik.android.ui.SignActivity
import com.ixvavik.android.ui.fragments.stations.StationsFragment
import com.ixvavik.android.util.AccountManager
import com.ixvavik.stub.StubServer
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import java.net.URI
import java.time.Duration

// Plays the system's part around the app under Robolectric: the stub server on the api_url port,
// PlayerService created, bound and started as Android would, the main looper run as time passes.
class AppHarness {

    val app = RuntimeEnvironment.getApplication() as IxvavikApp
    /**
     * Started on the port of api_url, so the app's own requests reach it.
     */
    val server = StubServer(URI(app.getString(R.string.api_url)).port).apply { start() }
    val accountManager = AccountManager(app)
    private var service: ServiceController<PlayerService>? = null
    private var controller: ActivityController<MainActivity>? = null
    private var signController: ActivityController<SignActivity>? = null
    val activity: MainActivity get() = controller!!.get()

    fun launch(intent: Intent = Intent(app, MainActivity::class.java)): MainActivity {
        // Created and registered for binding before the activity exists, so the activity's
        // bindService gets this service's binder.
        val playerService = Robolectric.buildService(PlayerService::class.java).create()
        service = playerService
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, PlayerService::class.java), playerService.get().onBind(Intent())
        )
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        // A start request made by the activity goes to this same service, with flags 0 and start
        // id 1.
        shadowOf(app).nextStartedService?.let { playerService.withIntent(it).startCommand(0, 1) }
        idle()
        return activity
    }

    // Launches the app and waits for the stations home
    fun home(): MainActivity {
        launch()
        waitForFragment<StationsFragment>()
        return activity
    }

    // The activity destroyed and made again, as the system does on rotation
    fun recreate() {
        controller!!.recreate()
        idle()
    }

    // Starts the sign flow MainActivity asked for, as the system would
    fun signFlow(): SignActivity {
        // A sign flow left from an earlier call is torn down first.
        signController?.pause()?.stop()?.destroy()
        // Started activities are taken in order until the SignActivity one, and any before it are
        // discarded. If none is found, first throws NoSuchElementException.
        val intent = generateSequence { shadowOf(activity).nextStartedActivity }
            .first { it.component?.className == SignActivity::class.java.name }
        signController = Robolectric.buildActivity(SignActivity::class.java, intent).setup()
        idle()
        return signController!!.get()
    }

    // The sign flow's current screen
    fun signScreen(sign: SignActivity): Fragment? =
        sign.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)?.childFragmentManager?.primaryNavigationFragment

    fun openDrawerItem(item: Int) {
        // Performs the item's action as a selection would, without opening the drawer.
        activity.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(item, 0)
        idle()
    }

    fun type(id: Int, text: String, root: Activity = activity) {
        (view(id, root) as EditText).setText(text)
        idle()
    }

    // What a drawn frame tells scroll listeners after a scroll; Robolectric draws no frames
    fun frameDrawn(view: View) = ReflectionHelpers.callInstanceMethod<Unit>(view.viewTreeObserver, "dispatchOnScrollChanged")

    // What a pull-down gesture does: the spinner shows and the listener hears of it
    fun pullToRefresh(id: Int) = (view(id) as SwipeRefreshLayout).let {
        it.isRefreshing = true
        // The listener is read from SwipeRefreshLayout's private mListener field.
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(it, "mListener").onRefresh()
    }

    fun refreshing(id: Int) = (view(id) as SwipeRefreshLayout).isRefreshing

    fun latestDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    fun stop() {
        signController?.pause()?.stop()?.destroy()
        signController = null
        controller?.pause()?.stop()?.destroy()
        // The service is destroyed only after the activity has gone down.
        service?.destroy()
        service = null
        controller = null
    }

    // The server stops even when the app fails on the way down, so later tests can start theirs
    fun close() {
        try {
            stop()
        } finally {
            server.stop()
        }
    }

    /**
     * Runs what is due within the next 20 ms of the looper's clock.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

    // Runs the main looper, letting the clock follow real time, until the condition holds
    fun waitFor(what: String, timeoutMs: Long = 15000, condition: () -> Boolean) {
        // Real time bounds the wait, since the looper's clock moves only when idled.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            // Real sleeps let replies arriving on other threads come in between runs of the
            // looper.
            Thread.sleep(20)
        }
    }

    fun current(): Fragment? = activity.supportFragmentManager.findFragmentById(R.id.flMainFrame)

    inline fun <reified T : Fragment> waitForFragment(): T {
        // The class name only labels a timeout.
        waitFor(T::class.java.simpleName) { current() is T }
        return current() as T
    }

    fun view(id: Int, root: Activity = activity): View = root.findViewById(id)

    fun text(id: Int, root: Activity = activity): String = (view(id, root) as TextView).text.toString()

    fun text(id: Int, root: View): String = root.findViewById<TextView>(id).text.toString()

    // The drawable resource an ImageView shows
    fun icon(view: View): Int = shadowOf((view as ImageView).drawable).createdFromResId

    fun click(id: Int, root: Activity = activity) {
        view(id, root).performClick()
        idle()
    }

    fun row(listId: Int, position: Int, root: View = activity.window.decorView): View {
        val list = root.findViewById<RecyclerView>(listId)
        // A row exists only once its data is in and a layout pass has run.
        waitFor("row $position") { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    // The visible texts on screen, in layout order
    fun screenTexts(root: View = activity.window.decorView): List<String> {
        // GONE and INVISIBLE views are left out, with all their children.
        if (root.visibility != View.VISIBLE) return emptyList()
        // Blank texts are skipped.
        val own = if (root is TextView && root.text.isNotBlank()) listOf(root.text.toString()) else emptyList()
        val children = if (root is ViewGroup) (0 until root.childCount).flatMap { screenTexts(root.getChildAt(it)) } else emptyList()
        return own + children
    }

    // Calls the stub server directly, to read what it holds
    fun api(path: String, form: Map<String, String>? = null, token: String? = null): JsonElement {
        // Paths are resolved under api/ of the server's base URL.
        val request = Request.Builder().url(server.baseUrl + "api/" + path)
        token?.let { request.header("Authorization", "Bearer $it") }
        // A form makes the call a POST; without one it is a GET.
        form?.let { request.post(FormBody.Builder().apply { it.forEach { (k, v) -> add(k, v) } }.build()) }
        // The body is parsed as JSON. A missing body fails on the !!.
        OkHttpClient().newCall(request.build()).execute().use { return JsonParser().parse(it.body()!!.string()) }
    }

    fun timesPlayed(stationId: Int): Int =
        api("stations").asJsonArray.first { it.asJsonObject["id"].asInt == stationId }.asJsonObject["times_played"].asInt

    // The seeded user, signed in and stored as the sign flow would
    fun signIn(): SignModel {
        // The seeded account's credentials.
        val signModel = Gson().fromJson(api("login", mapOf("email" to "ana@example.com", "password" to "secret12")), SignModel::class.java)
        // Stored as the sign flow does, so the app sends this token on its next request.
        accountManager.storeUser(signModel)
        return signModel
    }
}
