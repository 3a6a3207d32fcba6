/*
 * Test harness: MainActivity under Robolectric, driven as its page would drive it. PageShadow
 * stands for the WebView's JavaScript side: it keeps every script the app runs and answers
 * __beamBack. call() goes through the real Bridge and waits for its __beamReply.
 */
package app.beam.share

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import android.os.Looper
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import java.io.Closeable
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class PageShadow : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts.add(script)
        callback?.onReceiveValue(back)
    }

    companion object {
        val scripts = CopyOnWriteArrayList<String>()
        /** What the page's __beamBack answers. */
        var back = "false"
    }
}

const val PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
const val PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS"

class Reply(val ok: Boolean, val value: String)

class App(intent: Intent? = null) : Closeable {
    init {
        PageShadow.scripts.clear(); PageShadow.back = "false"
        // Shared storage as on a phone: Download lies in it.
        ShadowEnvironment.setExternalStorageDirectory(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).parentFile!!.toPath())
    }

    val controller = (if (intent == null) Robolectric.buildActivity(MainActivity::class.java)
        else Robolectric.buildActivity(MainActivity::class.java, intent)).setup()
    val activity: MainActivity get() = controller.get()
    /** What the screen asked the system for as it opened (the permissions it lacks). */
    val askedAtStart: Intent? = shadowOf(activity).run { nextStartedActivity; nextStartedActivityForResult?.intent }

    init {
        // The user answers the start's request, so that a later one is shown.
        askedAtStart?.let { asked ->
            val names = asked.getStringArrayExtra(PERMISSION_NAMES)!!
            shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, Intent().putExtra(PERMISSION_NAMES, names)
                .putExtra(PERMISSION_RESULTS, IntArray(names.size) { PackageManager.PERMISSION_DENIED }))
        }
    }
    val web: WebView get() =
        (activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as WebView
    val engine: Engine get() = Engine.of(activity)
    private var next = 100

    /** One call of the page through window.BeamAndroid, answered by window.__beamReply. */
    fun call(method: String, args: JSONObject = JSONObject(), seconds: Int = 20): Reply {
        val id = next++
        (shadowOf(web).getJavascriptInterface("BeamAndroid") as MainActivity.Bridge).call(id, method, args.toString())
        var reply: Reply? = null
        until(seconds) {
            val script = PageShadow.scripts.firstOrNull { it.startsWith("window.__beamReply($id, ") }
            reply = script?.removePrefix("window.__beamReply($id, ")?.removeSuffix(")")
                ?.let { Reply(it.startsWith("true"), it.substringAfter(", ")) }
            reply != null
        }
        return reply!!
    }

    fun call(method: String, vararg args: Pair<String, Any>) = call(method, JSONObject(args.toMap()))

    fun state(): JSONObject = JSONObject(call("state").value)

    /** The last state the app pushed to the page. */
    fun pushed(): JSONObject? = PageShadow.scripts.lastOrNull { it.startsWith("window.__beam && window.__beam(\"state\", ") }
        ?.removePrefix("window.__beam && window.__beam(\"state\", ")?.removeSuffix(")")?.let(::JSONObject)

    /** Runs the main looper, in steps of fake and real time, until the condition holds. */
    fun until(seconds: Int = 20, condition: () -> Boolean) {
        val end = System.nanoTime() + seconds * 1_000_000_000L
        while (!condition()) {
            if (System.nanoTime() > end) fail("timed out")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    fun peer(name: String, state: JSONObject = state()) =
        state.getJSONArray("peers").let { a -> (0 until a.length()).map(a::getJSONObject).firstOrNull { it.optString("name") == name } }

    /** Stops the Engine's sockets and forgets it, so the next test gets a new one. */
    override fun close() {
        runCatching { controller.pause().stop().destroy() }
        val engine = Engine::class.java.getDeclaredField("instance").apply { isAccessible = true }.get(null) ?: return
        for (field in listOf("discovery", "bluetooth")) {
            val part = Engine::class.java.getDeclaredField(field).apply { isAccessible = true }.get(engine)
            part.javaClass.getMethod("stop").invoke(part)
        }
        (Engine::class.java.getDeclaredField("server").apply { isAccessible = true }.get(engine) as? java.io.Closeable)?.close()
        Engine::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }
}

/** Where the Engine listens. */
val Engine.port get() = Engine::class.java.getDeclaredField("port").apply { isAccessible = true }.getInt(this)

/** The entries of a list in the state. */
fun JSONObject.list(key: String): List<JSONObject> = getJSONArray(key).let { a -> (0 until a.length()).map(a::getJSONObject) }
