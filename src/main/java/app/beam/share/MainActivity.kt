/*
 * Hosts a web interface, served from the app's assets in a WebView, and relays between it and the
 * Engine core. Web calls arrive through Bridge.call, move to the main thread, are dispatched by
 * handle to Engine or to Android actions, and each one is answered by id through
 * window.__beamReply. In the other direction, the Engine changed callback, set in onStart and
 * cleared in onStop, makes push send a state snapshot through emit to window.__beam. Shares from
 * other apps, the file picker and permission results feed URIs, text or settings into the same
 * Engine.
 */
package app.beam.share

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Parcelable
import android.provider.DocumentsContract
import android.webkit.JavascriptInterface
import android.webkit.MimeTypeMap
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.webkit.WebViewAssetLoader
import kotlin.concurrent.thread
import org.json.JSONObject

/** Оболочка: интерфейс лежит в assets/web, Activity связывает его
 * с ядром (Engine) и с Android API. */
class MainActivity : ComponentActivity() {
    private lateinit var web: WebView
    private lateinit var root: FrameLayout
    /**
     * Engine is created lazily through Engine.of on first use, which can be onStart, a picker or
     * permission result, or a bridge call.
     */
    private val engine: Engine by lazy {
        Engine.of(this).also { engine ->
            // Bluetooth may be used once BLUETOOTH_CONNECT is granted (SDK 31 on), always below.
            engine.needBluetooth = {
                Build.VERSION.SDK_INT < 31 || ContextCompat.checkSelfPermission(applicationContext,
                    Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
            }
            // The service runs while background mode or transfers need it; each start refreshes
            // its notification.
            engine.serviceChanged = {
                val service = Intent(applicationContext, BeamService::class.java)
                if (engine.background || engine.busy) {
                    runCatching { ContextCompat.startForegroundService(applicationContext, service) }
                } else applicationContext.stopService(service)
            }
        }
    }

    // Выбранные файлы: берём постоянный доступ к каждому uri и отдаём их ядру.
    private val picker = registerForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments()
    ) { uris ->
        uris.forEach { runCatching { contentResolver.takePersistableUriPermission(it, Intent.FLAG_GRANT_READ_URI_PERMISSION) } }
        // A cancelled picker gives an empty list, which never reaches Engine. A failure to persist
        // permission on one URI is swallowed, so the other URIs are still added.
        if (uris.isNotEmpty()) engine.add(uris)
    }

    /**
     * The result map holds entries only for the permissions that were requested, keyed by
     * permission name.
     */
    private val permissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        if (result[Manifest.permission.BLUETOOTH_CONNECT] == false) {
            // An explicit denial of BLUETOOTH_CONNECT turns the bluetooth setting back off,
            // undoing the toggle made in the "set" branch of handle.
            engine.set("bluetooth", false)
            engine.say("Без разрешения Bluetooth не работает")
        } else if (Manifest.permission.BLUETOOTH_CONNECT in result) {
            // Reached only when BLUETOOTH_CONNECT was requested and granted. For the startup
            // request of notification or storage permissions, neither branch runs.
            bluetoothOn()
        }
        // Runs after every result, including the startup request, so the page gets a refreshed
        // state.
        engine.update()
    }

    override fun onCreate(state: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(state)

        web = WebView(this).apply {
            setBackgroundColor(Color.TRANSPARENT)
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // The page is served only through the asset loader, so direct file and content URL
            // access stays off.
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            // Фиксированный размер текста: системный масштаб шрифта не влияет на вёрстку.
            settings.textZoom = 100
            settings.useWideViewPort = true
            settings.loadWithOverviewMode = true
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false
            overScrollMode = WebView.OVER_SCROLL_NEVER
            isLongClickable = false
            // Consuming every long click blocks the WebView's text selection and context menu.
            setOnLongClickListener { true }
        }

        val assets = WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this))
            .build()

        // Страница и её ресурсы отдаются из assets через appassets.androidplatform.net.
        web.webViewClient = object : WebViewClient() {
            // Requests outside the handled path get null from the loader, and WebView then loads
            // them itself.
            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest,
            ): WebResourceResponse? = assets.shouldInterceptRequest(request.url)
        }
        // Exposes Bridge to the page as window.BeamAndroid, with call as its only method.
        web.addJavascriptInterface(Bridge(), "BeamAndroid")

        root = FrameLayout(this).apply { addView(web) }
        // Отступы под системные панели, вырез экрана и клавиатуру.
        ViewCompat.setOnApplyWindowInsetsListener(root) { _, windows ->
            val cut = windows.getInsets(
                WindowInsetsCompat.Type.systemBars()
                    or WindowInsetsCompat.Type.displayCutout()
                    or WindowInsetsCompat.Type.ime(),
            )
            // The combined insets take the largest value per side. For example, a 48px navigation
            // bar with a 900px keyboard open gives a bottom padding of 900.
            root.setPadding(cut.left, cut.top, cut.right, cut.bottom)
            // CONSUMED keeps the insets from reaching the WebView, so the page does not add its
            // own offsets on top of this padding.
            WindowInsetsCompat.CONSUMED
        }
        setContentView(root)

        web.loadUrl("https://appassets.androidplatform.net/assets/web/index.html")

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // evaluateJavascript passes back the script's result as JSON text, so only the string
            // "true" counts as handled. A page without __beamBack yields "false".
            override fun handleOnBackPressed() {
                // Веб-оболочка сама обрабатывает «назад»; если ей нечего
                // закрывать, приложение уходит в фон.
                web.evaluateJavascript("!!(window.__beamBack && window.__beamBack())") { handled ->
                    if (handled != "true") moveTaskToBack(true)
                }
            }
        })

        // Collects only the permissions that apply to this SDK: notifications on 33 and up,
        // external storage writes on 29 and below. The filter drops those that are already
        // granted.
        val wanted = buildList {
            if (Build.VERSION.SDK_INT >= 33) add(Manifest.permission.POST_NOTIFICATIONS)
            if (Build.VERSION.SDK_INT <= 29) add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }
        // Только при первом создании: при пересоздании Activity диалог
        // разрешений не показываем заново.
        if (wanted.isNotEmpty() && state == null) permissions.launch(wanted.toTypedArray())

        // A recreated Activity skips the launch intent. Later shares arrive through onNewIntent.
        if (state == null) intent?.let(::shared) // при пересоздании интент уже обработан
    }

    /** Шейринг из другого приложения. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        shared(intent)
    }

    /**
     * The suppression covers the older untyped extra getters used below.
     */
    @Suppress("DEPRECATION")
    private fun shared(intent: Intent) {
        // Any action other than SEND or SEND_MULTIPLE leaves early, so a plain launcher intent
        // does nothing here.
        val streams: List<Uri> = when (intent.action) {
            // The single stream is cast with as?, so a value that is not a Uri gives an empty list
            // instead of throwing.
            Intent.ACTION_SEND ->
                listOfNotNull(intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri)
            Intent.ACTION_SEND_MULTIPLE ->
                intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM) ?: emptyList()
            else -> return
        }
        // Только content://, и не uri нашего собственного FileProvider.
        val uris = streams.filter { it.scheme == "content" && it.authority != "$packageName.files" }
        // URIs take priority: if any usable stream remains, EXTRA_TEXT is ignored.
        if (uris.isNotEmpty()) {
            engine.add(uris)
            return
        }
        // The text is quoted into a JS string literal before emit, so the page receives "compose"
        // with a string argument.
        intent.getStringExtra(Intent.EXTRA_TEXT)?.let { text ->
            // Задержка — чтобы страница успела подняться; текст уходит в поле ввода.
            web.postDelayed({ emit("compose", JSONObject.quote(text)) }, 600)
        }
    }

    override fun onStart() {
        super.onStart()
        // Engine changes reach the page only between onStart and onStop. The push right after
        // setting foreground gives the page the current state at once.
        engine.changed = { push() }
        engine.foreground = true
        push()
    }

    override fun onStop() {
        // A no-op callback, rather than null, detaches the Activity while keeping the property
        // non-null.
        engine.changed = {}
        engine.foreground = false
        super.onStop()
    }

    override fun onDestroy() {
        // After this, evaluateJavascript or any other use of web must not run.
        web.destroy()
        super.onDestroy()
    }

    // --- мост ядро → веб ---

    private fun emit(event: String, json: String) {
        // If the page has not defined window.__beam yet, the event is dropped silently. The event
        // name is quoted, but json is inserted as-is and must already be valid JSON.
        web.evaluateJavascript(
            "window.__beam && window.__beam(${JSONObject.quote(event)}, $json)", null,
        )
    }

    /** Отдаёт вебу снимок состояния ядра. */
    private fun push() {
        // toString of the snapshot gives JSON object text, which emit splices straight into the
        // script.
        emit("state", engine.snapshot().toString())
    }

    // --- система ---

    private fun bluetoothOn() {
        // Asks the system to enable Bluetooth. Any exception from startActivity is ignored.
        runCatching { startActivity(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)) }
    }

    /** Открывает файл во внешнем приложении через свой FileProvider. */
    private fun open(id: String) {
        // Only the first location from Engine is used. An empty list means the file is gone, and
        // the user is told so through say.
        val file = engine.location(id).firstOrNull() ?: return run { engine.say("Файл уже удалён или перемещён") }
        val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase()) ?: "*/*"
        // This authority is the same one that shared filters out, so files opened from here and
        // shared back are not imported again.
        val link = FileProvider.getUriForFile(this, "$packageName.files", file)
        try {
            // The read grant lets the receiving app read the content URI without any storage
            // permission of its own.
            startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(link, type).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        } catch (e: ActivityNotFoundException) {
            engine.say("Нечем открыть. Файл лежит в Загрузки/Beam")
        }
    }

    /** Показывает папку Download/Beam в системном файловом менеджере. */
    private fun reveal() {
        // Builds a document URI for the Beam folder inside Downloads on primary storage.
        val saf = DocumentsContract.buildDocumentUri(
            "com.android.externalstorage.documents",
            "primary:" + Environment.DIRECTORY_DOWNLOADS + "/Beam",
        )
        val opened = runCatching {
            startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(saf, DocumentsContract.Document.MIME_TYPE_DIR),
            )
        }
        // If no app accepts the folder URI, the user is only told where the files are.
        if (opened.isFailure) engine.say("Файлы лежат в Загрузки/Beam")
    }

    // --- веб → ядро ---

    private fun handleReply(id: Int, o: Any?) = web.evaluateJavascript(
        "window.__beamReply($id, true, ${if (o == null) "null" else when (o) {
            is String -> JSONObject.quote(o)
            else -> o.toString()
        }})", null,
    )

    /**
     * Dispatches one web call. Unless a branch returns early, every call ends with one successful
     * null reply at the bottom, so most branches only start an Engine action.
     */
    private fun handle(id: Int, name: String, a: JSONObject) {
        // A shared target id for the peer, file and history actions. optString returns an empty
        // string when it is absent.
        val target = a.optString("id")

        when (name) {
            "history.clear" -> engine.forget(null)
            "account.login" -> {
                // Sign-in runs off the main thread, and the reply is sent back on the UI thread.
                // The return skips the final reply, so the page gets exactly one answer, a success
                // or the error message.
                thread {
                    val done = runCatching {
                        // A null invite separates login from register, which passes the invite
                        // field instead.
                        engine.signIn(a.optString("login"), a.optString("password"), null)
                    }
                    runOnUiThread {
                        done.fold({ handleReply(id, null) }) { e ->
                            web.evaluateJavascript(
                                "window.__beamReply($id, false, ${JSONObject.quote(e.message ?: "Ошибка")})",
                                null,
                            )
                        }
                    }
                }
                return
            }
            "account.register" -> {
                thread {
                    val done = runCatching {
                        engine.signIn(a.optString("login"), a.optString("password"), a.optString("invite"))
                    }
                    runOnUiThread {
                        done.fold({ handleReply(id, null) }) { err ->
                            web.evaluateJavascript(
                                "window.__beamReply($id, false, ${JSONObject.quote(err.message ?: "Ошибка")})",
                                null,
                            )
                        }
                    }
                }
                return
            }
            "answer" -> engine.answer(target, a.optBoolean("accept"), a.optBoolean("trust"))
            "cancel" -> engine.cancel(target)
            "remove" -> engine.remove(a.optInt("index", -1))
            "reveal" -> reveal()
            "history.remove" -> engine.forget(target)
            "untrust" -> engine.untrust(target)
            "set" -> {
                val key = a.optString("key")
                // The value keeps its raw JSON type (Boolean, Number or String) when handed to
                // Engine.
                val value = a.opt("value") ?: return
                engine.set(key, value)
                // Only an enabling toggle of bluetooth goes further. If needBluetooth() is true,
                // the enable prompt opens. Otherwise, on SDK 31 and up, BLUETOOTH_CONNECT is
                // requested and its result is handled by the permissions callback. Below 31
                // nothing more happens.
                if (key == "bluetooth" && a.optBoolean("value")) when {
                    engine.needBluetooth() -> bluetoothOn()
                    Build.VERSION.SDK_INT >= 31 ->
                        permissions.launch(arrayOf(Manifest.permission.BLUETOOTH_CONNECT))
                }
            }
            "copy" -> engine.copy(a.optString("text"))
            "open" -> open(target)
            "pick" -> picker.launch(
                if (a.optString("kind") == "media") arrayOf("image/*", "video/*") else arrayOf("*/*"),
            )
            "send" -> engine.send(a.optString("peer"), if (a.has("text")) a.optString("text") else null)
            "clear" -> engine.clear()
            "paste" -> return handleReply(id, engine.paste())
            "state" -> return handleReply(id, engine.snapshot())
            // Фон и цвет значков системных панелей по теме веб-оболочки.
            "theme" -> {
                // A missing background defaults to black. Text that parseColor cannot read throws,
                // and Bridge turns that into a failed reply.
                root.setBackgroundColor(Color.parseColor(a.optString("background", "#000000")))
                WindowCompat.getInsetsController(window, root).apply {
                    // dark defaults to true, which gives light icons. A light theme gets dark
                    // status and navigation icons.
                    isAppearanceLightStatusBars = !a.optBoolean("dark", true)
                    isAppearanceLightNavigationBars = !a.optBoolean("dark", true)
                }
            }
            "account.logout" -> engine.signOut()
            "connect" -> engine.connect(a.optString("address"))
        }
        // The shared success reply for every branch that did not return early.
        handleReply(id, null)
    }

    /**
     * Its methods run on a WebView thread, so all work is posted to the UI thread, where web and
     * Engine are used.
     */
    inner class Bridge {
        /** WebView зовёт со своего потока — решаем и отвечаем на главном. */
        @JavascriptInterface
        fun call(id: Int, method: String, args: String) = runOnUiThread {
            // Any exception becomes a failure reply carrying its message. This includes invalid
            // args JSON and errors thrown inside handle.
            runCatching { handle(id, method, JSONObject(args)) }.onFailure {
                web.evaluateJavascript(
                    "window.__beamReply($id, false, ${JSONObject.quote(it.message ?: "ошибка")})",
                    null,
                )
            }
        }
    }

}
