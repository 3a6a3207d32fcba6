/*
 * Holds one process-wide state of the device: known peers, the files picked for sending, running
 * transfers, offers waiting for an answer and the history of finished transfers. Every change to
 * that state is posted to the main looper, while socket I/O, discovery replies and account sync
 * run on plain threads that post their results back. refresh() decides from foreground,
 * background, busy and the grace period whether the server, discovery, Bluetooth and the multicast
 * lock run, and it holds CPU and Wi-Fi locks while jobs exist. Transfer callbacks move Job
 * objects, finish() files them into a capped history file, and update() batches notifications to
 * the interface.
 */
package app.beam.share

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.OpenableColumns
import android.provider.Settings
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.net.ServerSocket
import java.util.Collections
import java.util.HashMap
import java.util.HashSet
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * The device's state: peers, the selection, transfers and history. Keeps the listening socket,
 * discovery and locks up while they are needed.
 */
class Engine private constructor(private val context: Context) {
    /**
     * Every state change is posted here, so lists such as jobs, selection, pending and live are
     * only touched on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    private val prefs = context.getSharedPreferences("beam", Context.MODE_PRIVATE)
    /**
     * Maps a trusted peer id to the name it had when it was trusted.
     */
    private val trustedPrefs = context.getSharedPreferences("trusted", Context.MODE_PRIVATE)
    val account = Account(context, "sendyou")

    /** Ids of the other devices of the signed-in account; they count as trusted. */
    @Volatile private var accountDevices: Set<String> = emptySet()
    /**
     * Built once per Engine: a saved identity is restored under the current visible name,
     * otherwise a new one is created and saved.
     */
    val me: Identity = run {
        val name = runCatching {
            // The setting may be missing or unreadable; both a thrown error and a null fall back
            // to Build.MODEL.
            Settings.Global.getString(context.contentResolver, "device_name")
        }.getOrNull() ?: Build.MODEL
        // A name set through set("name") overrides the system device name.
        val visible = prefs.getString("name", null) ?: name
        val saved = prefs.getString("identity", null)
        // If the saved identity cannot be restored, a new one is created and replaces it in the
        // preferences.
        saved?.let { runCatching { Identity.restore(it, visible, "android") }.getOrNull() }
            ?: Identity.create(visible, "android")
                .also { prefs.edit().putString("identity", it.export()).apply() }
    }

    // ---------------- configuration ----------------

    fun set(key: String, value: Any) {
        // Only recognised keys reach apply(); an unknown key, or a name that is empty after
        // trimming, returns with nothing written.
        val e = prefs.edit()
        when (key) {
            "name" -> {
                // For example "  Pixel  " is stored as "Pixel"; longer names are cut to 40
                // characters.
                val name = value.toString().trim().take(40)
                if (name.isEmpty()) return
                // The identity object is renamed in place, so the next discovery payload and
                // snapshot carry the new name at once.
                e.putString("name", name); me.name = name
            }
            "accent", "theme" -> e.putString(key, value.toString())
            "visible", "autoTrusted", "acceptAll", "bluetooth", "background" ->
                e.putBoolean(key, value == true)
            else -> return
        }
        // For the boolean keys only a literal true is stored as true; any other value, such as
        // "true" as a string, is stored as false.
        e.apply()
        // Turning off must mean off: otherwise the adapter keeps running in the background.
        if (key == "bluetooth" && value != true) bluetooth.stop()
        refresh() // "background" and "bluetooth" are actual service requirements
        // A name or visibility change has to reach those who already see us.
        thread { discovery.announce() }
        // The interface hears about the new setting through the usual batched update.
        update()
    }

    /**
     * Reads one boolean setting, using the given default while the setting has never been written.
     */
    private fun flag(key: String, def: Boolean) = prefs.getBoolean(key, def)
    val background get() = flag("background", false)

    // ---------------- the service lifecycle ----------------

    /** Transfers or offers are in progress. */
    val busy get() = jobs.isNotEmpty() || pending.isNotEmpty()

    /**
     * Posted when the interface is left, so that the server and discovery stop once the grace
     * period has run out.
     */
    private val settle = Runnable { refresh() }

    /** Whether the interface is open. */
    var foreground = false
        set(v) {
            field = v
            // Only one delayed re-check is ever queued; reopening the interface cancels the one
            // that is waiting.
            main.removeCallbacks(settle)
            // Opening resets left to 0, so the grace term in active stays false for as long as the
            // interface is open.
            if (v) { left = 0; refresh() } else {
                // The grace period counts from this moment. For example, leaving at t and
                // re-checking at t+90.5 s gives 90 500 > GRACE, so active is false unless
                // something else is still running.
                left = System.currentTimeMillis()
                // Re-check once the grace period after leaving has run out.
                main.postDelayed(settle, 90_500)
            }
        }

    /** When the interface was left; `0` while it is open. */
    private var left = 0L
    /** Whether the server, discovery and locks should run. */
    private val active get() = foreground || background || busy ||
            System.currentTimeMillis() - left < GRACE

    /**
     * Null while nothing listens; a failed listen() also leaves it null, so the next refresh tries
     * again.
     */
    private var server: ServerSocket? = null
    private var lock: WifiManager.MulticastLock? = null
    private var wake: PowerManager.WakeLock? = null
    private var wifi: WifiManager.WifiLock? = null

    /**
     * The high-performance Wi-Fi lock mode used below is a deprecated constant.
     */
    @Suppress("DEPRECATION")
    private fun refresh() {
        // Two independent halves: the server, discovery and multicast follow active, and the wake
        // and Wi-Fi locks follow only whether jobs exist.
        if (active) {
            // A new server is created only when none exists, so repeated refreshes never bind the
            // port twice.
            if (server == null) listen()
            discovery.start()
            if (flag("bluetooth", false) && needBluetooth()) bluetooth.start()
            // Without it, multicast does not reach the phone. The lock is not reference-counted,
            // so acquiring it again while held does not require a matching extra release.
            if (lock == null) lock = context.getSystemService(WifiManager::class.java)
                .createMulticastLock("beam").apply { setReferenceCounted(false) }
            // Acquired on every active refresh; because the lock is not reference-counted, one
            // release below is enough.
            lock?.acquire()
        } else {
            discovery.stop(); bluetooth.stop()
            lock?.release()
            // Closing the socket makes the accept thread's blocking accept() fail, and that thread
            // then ends.
            runCatching { server?.close() }
            server = null
        }
        // Pending offers alone keep the service active but take no wake or Wi-Fi lock; only real
        // transfers do.
        if (jobs.isNotEmpty()) {
            if (wake == null) wake = context.getSystemService(PowerManager::class.java)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "beam:transfer").apply { setReferenceCounted(false) }
            if (wifi == null) {
                wifi = context.getSystemService(WifiManager::class.java)
                    .createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "beam:transfer").apply {
                        setReferenceCounted(false)
                    }
            }
            // Keep the CPU and Wi-Fi awake while transfers run.
            wake?.acquire(6 * 3600_000L); wifi?.acquire()
        } else {
            // Release is guarded by isHeld, so a lock that was never taken, or has already timed
            // out, is left alone.
            if (wake?.isHeld == true) wake?.release()
            if (wifi?.isHeld == true) wifi?.release()
        }
        // Called directly as well, unlike the 100 ms batched update(), so a service host hears
        // about the change at once.
        serviceChanged()
    }

    private fun listen() {
        // The fixed port is tried first; if it is taken, the system picks any free port, and if
        // that also fails nothing listens until the next refresh.
        val boundTo = runCatching { ServerSocket(PORT) }.getOrNull()
            ?: runCatching { ServerSocket(0) }.getOrNull() ?: return
        // The real port is kept so that discovery announcements advertise where this device
        // actually listens.
        server = boundTo; port = boundTo.localPort
        // A failed accept() becomes null and the loop goes on; once the socket is closed, the loop
        // condition ends the thread.
        thread(name = "beam-accept") { while (!boundTo.isClosed) {
            val socket = runCatching { boundTo.accept() }.getOrNull() ?: continue
            // Each connection gets its own thread; a connection that cannot be wrapped as a
            // TcpStream is dropped without serving it.
            thread { runCatching { TcpStream(socket) }.getOrNull()?.let { serve(it, linkName(it.remote)) } }
        } }
    }

    // ---------------- peers ----------------

    val peers = ConcurrentHashMap<String, PeerEntry>()
    /**
     * Starts at the default port and is replaced by the bound port in listen().
     */
    private var port = PORT

    /**
     * The payload lambda is called for every announcement, so it always carries the current name
     * and port; returning null while invisible keeps this device from announcing itself.
     */
    private val discovery = Discovery({ if (flag("visible", true))
        JSONObject().put("beam", 1).put("id", me.id).put("name", me.name).put("platform", "android").put("port", port)
    else null }) { m, from -> main.post { heard(m, from) } }

    /** Incoming Bluetooth connections are served like TCP ones. */
    private val bluetooth = Bluetooth(context) { s -> thread { serve(s, "bluetooth") } }
    /** A higher rank means a preferred link; Bluetooth ranks lowest. */
    private fun rank(link: String) = listOf("bluetooth", "manual", "wifi", "wired", "cable").indexOf(link)

    /**
     * Runs on the main thread: each discovery message is posted here.
     */
    private fun heard(m: JSONObject, from: String) {
        val id = m.optString("id")
        val port = m.optInt("port")
        // Rejects messages without an id, echoes of our own announcements and ports outside
        // 1..65535.
        if (id.isEmpty() || id == me.id || port !in 1..65_535) return
        // A missing name falls back to the Russian default, and names are cut to 60 characters.
        put(PeerEntry(id, m.optString("name", "Устройство").take(60), m.optString("platform"),
            linkName(from), from, port), replyIfNew = true)
    }

    /**
     * Every accepted sighting replaces the whole entry, and with it the last-seen time that the
     * tick expires on.
     */
    private fun put(peer: PeerEntry, replyIfNew: Boolean = false) {
        // Worked case: a peer seen over wifi (rank 2) 3 s ago is then heard over bluetooth (rank
        // 0); the new sighting is ignored. After 5 s it would be accepted.
        val old = peers[peer.id]
        // A sighting over a worse link must not replace a recent one over a better link.
        if (old != null && rank(old.link) > rank(peer.link) && System.currentTimeMillis() - old.seen < 5_000) return
        peers[peer.id] = peer
        // The newcomer learns about us right away, not only at the next periodic announcement.
        if (replyIfNew && old == null) thread { discovery.announce(peer.host) }
        // Changes of timestamp alone do not wake the interface; only a new peer or a new name,
        // link or host does.
        if (old == null || old.name != peer.name || old.link != peer.link || old.host != peer.host) update()
    }

    /** Confirms a peer by a direct identity exchange. */
    private fun probe(host: String, link: String, port: Int = PORT) = thread {
        // A failed connection or identity exchange ends the thread without any note or state
        // change.
        runCatching {
            TcpStream.connect(host, port, 3).apply { timeout(5) }.let {
                val identity = Transfer.identify(it, me)
                // An address that leads back to this device, such as loopback reaching our own
                // server, is not listed as a peer.
                if (identity.id == me.id) return@thread
                // Put without replyIfNew, so a confirmed peer does not trigger an extra
                // announcement.
                main.post { put(PeerEntry(identity.id, identity.name, identity.platform, link, host, port)) }
            }
        }
    }

    /**
     * Counts runs of the tick; the modulo checks below spread slower chores over several runs.
     */
    private var ticks = 0
    private val tick = object : Runnable {
        override fun run() {
            ticks += 1
            // While inactive, all peers are forgotten and the tick slows to every 10 s without
            // further work.
            if (!active) { if (peers.isNotEmpty()) peers.clear(); main.postDelayed(this, 10_000); return }
            // Peers on fast links expire after 6 s of silence, others after 14 s; a bluetooth peer
            // last seen 10 s ago stays, a wifi one is dropped.
            val expired = System.currentTimeMillis()
            if (peers.values.removeAll { expired - it.seen > if (it.link == "wifi" || it.link == "wired") 6_000 else 14_000 }) {
                update()
            }
            // At the 2 s pace this probes loopback at PORT+2 every 4 s and lists whatever answers
            // as a cable link.
            if (ticks % 2 == 0) probe("127.0.0.1", "cable", PORT + 2)
            // ticks % 4 == 1 matches ticks 1, 5, 9…, so saved manual addresses are probed every 8
            // s, starting with the first tick.
            if (ticks % 4 == 1) for (host in manual()) probe(host, "manual")
            // Matches ticks 1, 31, 61…, about once a minute while active.
            if (ticks % 30 == 1) syncAccount() // refresh the account's device list now and then
            if (flag("bluetooth", false) && ticks % 3 == 0) {
                // Retry in case Bluetooth was turned on meanwhile.
                if (needBluetooth()) bluetooth.start()
                // Paired devices can change without an event; refresh the open screen.
                if (foreground) update()
            }
            // Active can change during this run, so the interval is chosen again at the end.
            main.postDelayed(this, if (active) 2_000 else 10_000)
        }
    }

    // ---------------- manual address ----------------

    /** Addresses typed in by hand, space-separated. */
    private fun manual() = prefs.getString("manual", "")!!.split(' ').filter(String::isNotEmpty)

    /**
     * Validates the address, checks in the background that a Beam server answers there, then saves
     * it and probes it as a manual peer.
     */
    fun connect(address: String) {
        val host = address.trim()
        if (!Regex("""^(\d{1,3}\.){3}\d{1,3}$""").matches(host)) {
            notice = "Нужен адрес вида 192.168.0.5"; update(); return
        }
        thread {
            // Only the default port is tried; reaching any Beam identity there counts as success.
            val reached = runCatching { TcpStream.connect(host, PORT).apply { timeout(5) }.let { Transfer.identify(it, me) } }.isSuccess
            main.post {
                if (!reached) { notice = "По адресу $host не отвечает Beam"; update(); return@post }
                // The new address goes to the front, an older copy of it is removed, and only the
                // eight most recent are kept.
                prefs.edit().putString("manual", (listOf(host) + manual().filter { it != host }).take(8)
                    .joinToString(" ")).apply()
                probe(host, "manual")
            }
        }
    }

    // ---------------- state for the interface ----------------

    private var notice = ""

    /**
     * The newest job, since jobs are always inserted at index 0.
     */
    fun headline() = jobs.firstOrNull()?.snapshot()

    /**
     * Builds the whole interface state; it reads main-thread lists, so it is meant to be called on
     * the main thread.
     */
    fun snapshot(): JSONObject {
        val peers = peers.values
            .map { JSONObject().put("id", it.id).put("name", it.name).put("platform", it.platform)
                .put("link", it.link).put("address", it.host)
                .put("trusted", trustedPrefs.contains(it.id) || it.id in accountDevices) }.toMutableList()
        // Paired Bluetooth devices are listed unless a peer with the same name is already seen.
        if (flag("bluetooth", false) && needBluetooth()) {
            // this.peers is the map; the local name peers is the JSON list that shadows it.
            val known = this.peers.values.map { it.name.lowercase() }.toSet()
            bluetooth.paired().filter { it.second.lowercase() !in known }
                .forEach { peers.add(JSONObject().put("id", "bt:${it.first}").put("name", it.second)
                    .put("platform", it.third).put("link", "bluetooth").put("address", it.first)
                    .put("trusted", false)) }
        }
        if (peers.size > 1) peers.sortBy { it.optString("name").lowercase() }
        // Only the oldest waiting offer is shown; the others wait behind it.
        val offer = pending.firstOrNull()
        return JSONObject()
            .put("me", JSONObject().put("id", me.id).put("name", me.name).put("platform", "android"))
            .put("peers", JSONArray(peers))
            .put("files", JSONArray(selection.map {
                JSONObject().put("name", it.file.name).put("size", it.file.size)
            }))
            .put("preparing", preparing > 0)
            .put("transfers", JSONArray(jobs.map { it.snapshot() }))
            .put("history", history)
            .put("settings", JSONObject().put("name", me.name)
                .put("accent", prefs.getString("accent", "#4f6bed")).put("theme", prefs.getString("theme", "system"))
                .put("visible", flag("visible", true)).put("autoTrusted", flag("autoTrusted", true))
                .put("acceptAll", flag("acceptAll", false)).put("bluetooth", flag("bluetooth", false))
                .put("cable", true)
                .put("folder", "Загрузки/Beam").put("background", background))
            .put("account", account.login ?: JSONObject.NULL)
            .put("hubReady", account.ready).put("accountDevices", accountDevices.size)
            .put("trusted", JSONArray(trustedPrefs.all.map { JSONObject().put("id", it.key).put("name", it.value) }))
            .put("addresses", JSONArray(networks().map { it.address.hostAddress }))
            .put("bluetoothOn", !flag("bluetooth", false) || (needBluetooth() && bluetooth.on))
            .put("cableAvailable", false)
            .put("notice", notice).also {
                // The file list is cut to 50 entries, while total and count still cover every file
                // of the offer.
                offer?.let { p ->
                    it.put("incoming", JSONObject().put("id", p.id).put("peer", p.offer.from.name)
                        .put("platform", p.offer.from.platform).put("code", p.offer.code)
                        .put("text", p.offer.text).put("total", p.offer.files.sumOf { f -> f.size })
                        .put("count", p.offer.files.size)
                        .put("files", JSONArray(p.offer.files.take(50).map { f ->
                            JSONObject().put("name", f.name).put("size", f.size) })))
                }
            }.also { notice = "" }
    }

    fun say(message: String) { notice = message; update() }

    // ---------------- what to send ----------------

    private val selection = ArrayList<Picked>()
    /**
     * Number of add() calls still reading files; the interface shows a busy state while it is
     * above 0.
     */
    private var preparing = 0

    /** Reads the picked files off the main thread, then adds those not yet selected. */
    fun add(uris: List<Uri>) {
        preparing++; update()
        thread {
            val picked = ArrayList<Picked>()
            // One shared message, however many of the files failed to be read.
            var skipped = ""
            for (uri in uris) runCatching { picked.add(pick(uri)) }
                .onFailure { skipped = "Не удалось прочитать файл" }
            main.post {
                preparing--
                if (skipped.isNotEmpty()) notice = skipped
                // Files whose Uri string is already selected are skipped, so picking the same file
                // twice adds it once.
                picked.forEach { p -> if (selection.none { it.key == p.key }) selection.add(p) }
                update()
            }
        }
    }

    /** Resolves a picked Uri to a name, size and modification time, and a stream that can be reopened at an offset. */
    private fun pick(uri: Uri): Picked {
        // Defaults used when the provider reports nothing: the last path segment, an unknown size
        // and a zero time.
        var name = uri.lastPathSegment ?: "файл"
        var size = -1L
        var mtime = 0L
        // Only content Uris are queried; a file Uri keeps its path segment as the name.
        if (uri.scheme == "content") context.contentResolver.query(uri, null, null, null, null)?.use { c ->
            if (c.moveToFirst()) {
                c.getColumnIndex(OpenableColumns.DISPLAY_NAME).takeIf { it >= 0 }?.let { c.getString(it)?.let { v -> name = v } }
                c.getColumnIndex(OpenableColumns.SIZE).takeIf { it >= 0 }?.let { if (!c.isNull(it)) size = c.getLong(it) }
                // The provider's last_modified value is divided by 1000 before it is stored as the
                // modification time.
                c.getColumnIndex("last_modified").takeIf { it >= 0 }?.let { if (!c.isNull(it)) mtime = c.getLong(it) / 1000 }
            }
        }
        // The descriptor's size wins over the one the provider reports.
        runCatching { context.contentResolver.openFileDescriptor(uri, "r")?.use { it.statSize } }.getOrNull()
            ?.takeIf { it >= 0 }?.let { size = it }
        // A size still negative here means neither the provider nor a descriptor gave one.
        if (size < 0) {
            // Without a known size the content is copied to the cache first.
            val cached = File(context.cacheDir, "out/${UUID.randomUUID()}")
            cached.parentFile!!.mkdirs()
            context.contentResolver.openInputStream(uri)!!.use { i -> cached.outputStream().use { o -> i.copyTo(o, 1 shl 20) } }
            size = cached.length()
            // The cached copy has an exact length, and reopening it at an offset can use the file
            // channel.
            return Picked(uri.toString(), OutFile(name, size, mtime) { at(FileInputStream(cached), it) })
        }
        // The opener gets the byte offset and reopens the Uri on each call, so a resumed transfer
        // can start in the middle.
        return Picked(uri.toString(), OutFile(name, size, mtime) {
            at(context.contentResolver.openInputStream(uri)!!, it)
        })
    }

    /** Moves to an offset: by the channel for a local file, otherwise by skipping. */
    private fun at(stream: InputStream, at: Long): InputStream {
        // Opens the stream so that it starts at byte at, for example when a transfer resumes
        // part-way through a file.
        // A file channel moves straight to the offset; if that fails, the skipping loop below is
        // used instead.
        if (stream is FileInputStream && runCatching { stream.channel.position(at) }.isSuccess) return stream
        var remaining = at
        while (remaining > 0) {
            val skipped = stream.skip(remaining)
            // skip() may return 0 before the end, so a single read() decides whether any data is
            // left.
            if (skipped <= 0) {
                // skip() made no progress: read one byte instead; end of stream means the file got shorter.
                if (stream.read() < 0) throw BeamError("Файл изменился")
                remaining--
            } else remaining -= skipped
        }
        return stream
    }

    /**
     * Indices out of range are ignored instead of throwing.
     */
    fun remove(index: Int) {
        if (index in selection.indices) { selection.removeAt(index); update() }
    }

    fun clear() { selection.clear(); update() }

    // ---------------- sending ----------------

    fun send(peerId: String, message: String?) {
        // Paired Bluetooth devices are not in `peers`; build an entry for them.
        val destination = peers[peerId] ?: bluetooth.paired().firstOrNull { "bt:${it.first}" == peerId }
            ?.let { PeerEntry(peerId, it.second, it.third, "bluetooth", bluetooth = it.first) }
        // The peer is gone from both the map and the paired Bluetooth list.
        if (destination == null) { say("Устройство пропало"); return }
        // A text is sent as one file; e.g. 1 048 577 UTF-8 bytes is refused, 1 048 576 is allowed.
        val files = if (message != null) {
            val body = message.toByteArray(Charsets.UTF_8)
            if (body.isEmpty() || body.size > 1_048_576) { say("Слишком длинный текст"); return }
            // The opener builds a new byte stream each time and skips to the requested offset.
            listOf(OutFile("Текст.txt", body.size.toLong(), 0) { ByteArrayInputStream(body).apply { skip(it) } })
        } else selection.map { it.file }
        // Nothing selected and no text: returns without a job or notice.
        if (files.isEmpty()) return
        // The title is the first 80 characters of the text, or the first file name.
        val job = Job(false, destination.name, message?.take(80) ?: files[0].name, files.size,
            files.sumOf { it.size }, destination.link).also { it.message = message }
        // Added before refresh() so the wake and Wi-Fi locks are taken for this transfer.
        jobs.add(0, job); refresh(); update()
        thread {
            // Progress is posted at most once per 150 ms so the main thread is not flooded.
            var shown = 0L
            try {
                // For Bluetooth no peer id is given; for other links the receiver's id is passed
                // along.
                Transfer.send(files, message != null, me, destination.id.takeIf { destination.link != "bluetooth" }, {
                    // The connector is a lambda, so each reconnect looks up the peer again and
                    // uses its latest address.
                    if (destination.link == "bluetooth") bluetooth.connect(destination.bluetooth)
                    else (peers[destination.id]?.takeIf { it.host.isNotEmpty() } ?: destination).let { tcp ->
                        TcpStream.connect(tcp.host, tcp.port).apply { timeout(90) } }
                }, job.flag, { offered, code -> main.post {
                    // "waiting" while the receiver has the offer and has not yet answered,
                    // "active" once it streams.
                    job.status = if (offered) "waiting" else "active"
                    if (code.isNotEmpty()) job.code = code
                    job.restart(); update()
                } }, { done, _, progressName -> val now = System.currentTimeMillis()
                    // The first call always passes, because shown starts at 0.
                    if (now - shown > 150) { shown = now; main.post {
                        job.status = "active"; job.move(done)
                        if (message == null) job.title = progressName; update()
                    } }
                })
                // Marked fully done before finish(), so history shows the whole size.
                main.post { job.done = job.total; finish(job, "done") }
            } catch (e: Exception) { main.post { finish(job, if (job.flag.cancelled) "cancelled" else "error",
                e.message ?: "Ошибка") } }
        }
    }

    // ---------------- receiving ----------------

    /** Batches already accepted; a reconnecting sender is not asked again. */
    private val accepted = Collections.synchronizedSet(HashSet<String>())

    /** Files already saved per batch and index, so a resumed batch skips them. */
    val savedFiles = ConcurrentHashMap<String, Saved>()

    /** Offers waiting for the user's answer. */
    val pending = ArrayList<PendingOffer>()
    /** Downloads/Beam if it is writable, otherwise the app's external files folder. */
    private val folder: File by lazy {
        // Tries the public Downloads/Beam folder first.
        val shared = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Beam")
        val usable = runCatching {
            shared.mkdirs()
            // A test write tells whether the folder is really writable.
            val probe = File(shared, ".probe-${System.nanoTime()}")
            // Creating and deleting a probe file shows the folder can be written; any exception
            // counts as not writable.
            probe.createNewFile() && probe.delete()
        }.getOrDefault(false)
        (if (usable) shared else File(context.getExternalFilesDir(null), "Beam"))
            .apply { mkdirs() }
    }

    /**
     * Partial downloads are kept beside the target folder when possible, so finished files can
     * usually be renamed into place.
     */
    private val parts: File by lazy {
        val beside = File(folder, ".beam-parts")
        val usable = runCatching {
            beside.mkdirs()
            val probe = File(beside, "probe-${System.nanoTime()}.part")
            // Same write test as for the folder; on failure parts go under the app's external
            // files directory.
            probe.createNewFile() && probe.delete()
        }.getOrDefault(false)
        (if (usable) beside else File(context.getExternalFilesDir(null), "parts")).apply { mkdirs() }
    }

    /**
     * Runs on the connection's own thread and blocks for the whole receive.
     */
    private fun serve(stream: ByteStream, link: String) {
        // One cancel flag per incoming connection.
        val flag = CancelFlag()
        // Set in started(); stays empty while nothing has been accepted, which the error path
        // relies on.
        var batch = ""
        var shown = 0L
        val host = object : Receiver {
            override val identity get() = me
            override val partsFolder get() = parts
            // Key is sender id plus batch, so a batch resumed by the same sender is not asked
            // about again.
            override fun alreadyAccepted(offer: Offer) = accepted.contains(offer.from.id + offer.batch)
            override fun ask(offer: Offer) = this@Engine.ask(offer)
            override fun started(offer: Offer, flag: CancelFlag) {
                batch = offer.batch; accepted.add(offer.from.id + offer.batch)
                // Wait briefly until the job is on screen before the files arrive.
                val ready = CountDownLatch(1)
                // The job is created on the main thread before files arrive, so progress posts
                // find it in live.
                main.post { this@Engine.started(offer, flag, link); ready.countDown() }
                // If the main thread does not answer within 5 s, the receive goes on anyway.
                ready.await(5, TimeUnit.SECONDS)
            }
            override fun commit(part: File, name: String, text: Boolean) = this@Engine.commit(part, name, text)
            override fun saved(batch: String, index: Int) = savedFiles["$batch/$index"]
            override fun remember(batch: String, index: Int, file: Saved) { savedFiles["$batch/$index"] = file }
            // Free space is measured on the target folder's volume.
            override fun freeSpace() = folder.usableSpace
        }
        try {
            // A null result means no batch arrived to finish, and nothing is done.
            val (offer, files) = Transfer.receive(stream, host, flag) { done, _, processingName -> val nowTime=System.currentTimeMillis()
                if (nowTime - shown > 150) { shown = nowTime
                    // Captures the batch now, since the post runs later on the main thread.
                    val onlineBatch = batch
                    main.post {
                    // Progress for a batch that is no longer live is dropped.
                    val job = live[onlineBatch] ?: return@post
                    job.status = "active"; job.move(done); job.title = processingName; update()
                } }
            } ?: return
            // A text arrives as a file; read it and delete it.
            val message = if (offer.text) files.firstOrNull()?.let { File(it.location).let { f -> f.readText().also { f.delete() } } } else null
            // Removing from live ends the batch; a job removed meanwhile, for example by cancel(),
            // is not finished twice.
            main.post { val job = live.remove(offer.batch) ?: return@post
                job.done = job.total
                if (message != null) { job.message = message; job.title = message.take(80) }
                else { job.saved = files; job.title = files.firstOrNull()?.name ?: job.title }
                finish(job, "done")
            }
        } catch (e: Exception) {
            // An error before acceptance leaves no job behind, so there is nothing to show.
            if (batch.isEmpty()) return // nothing was accepted on this connection
            main.post {
                val job = live[batch] ?: return@post
                // A newer connection owns this job now.
                if (job.flagNow !== flag) return@post
                if (flag.cancelled) { live.remove(batch); finish(job, "cancelled"); return@post }
                // The job waits for the same sender to reconnect and resume.
                job.status = "waiting"; job.restart(); update()
                // Give the sender time to reconnect before failing the job.
                main.postDelayed({ if (live[batch] === job && job.flagNow === flag && job.status == "waiting") {
                    live.remove(batch); finish(job, "error", "Связь потеряна. Отправьте ещё раз: продолжится с того же места")
                } }, 45_000)
            }
        }
    }

    /**
     * Incoming jobs by batch id; read and changed only on the main thread.
     */
    private val live = HashMap<String, Job>()

    /** Shows an accepted batch, reusing its job when the sender resumes. */
    private fun started(offer: Offer, flag: CancelFlag, link: String) {
        // A resuming sender reuses the job: the old connection's flag is cancelled and the new one
        // takes over.
        val found = live[offer.batch]
        if (found != null) { found.flagNow?.cancel(); found.flagNow = flag; found.status = "active"; found.restart() }
        else Job(true, offer.from.name, offer.files[0].name, offer.files.size, offer.files.sumOf { it.size },
            link).also { it.code = offer.code; it.batch = offer.batch; it.status = "active"; it.flagNow = flag; live[offer.batch] = it; jobs.add(0, it) }
        refresh(); update()
    }

    /**
     * Called on the connection thread and blocks it until the user answers or time runs out.
     */
    private fun ask(offer: Offer): Boolean {
        // Accept-all, or automatic trust of a trusted peer or an account device, answers yes
        // without a prompt.
        if (flag("acceptAll", false) || (flag("autoTrusted", true) && (trustedPrefs.contains(offer.from.id) || offer.from.id in accountDevices))) return true
        val p = PendingOffer(offer)
        // At most five offers wait at once; the rest are declined.
        main.post {
            // With five already waiting, the latch is released at once, so the offer returns
            // p.accepted without anyone being asked.
            if (pending.size >= 5) { p.answer.countDown(); return@post }
            pending.add(p); refresh(); update()
        }
        // After 75 s without an answer the wait ends and p.accepted is returned as it stands.
        p.answer.await(75, TimeUnit.SECONDS)
        // Removes the offer if answer() has not already done so; refresh and update run only if it
        // was still listed.
        main.post { if (pending.remove(p)) { refresh(); update() } }
        return p.accepted
    }

    /**
     * An unknown or already answered id is ignored.
     */
    fun answer(id: String, accept: Boolean, trust: Boolean) {
        val p = pending.firstOrNull { it.id == id } ?: return
        // Set before countDown(), so the waiting thread in ask() reads the answer once it wakes.
        p.accepted = accept
        // Trust is stored only together with accepting the offer.
        if (accept && trust) trustedPrefs.edit().putString(p.offer.from.id, p.offer.from.name).apply()
        pending.remove(p); p.answer.countDown(); refresh(); update()
    }

    var changed: () -> Unit = {}
    /** Called whenever the service state may have changed. */
    var serviceChanged: () -> Unit = {}
    /**
     * Supplied from outside; while it returns false, Bluetooth never starts and paired devices are
     * not listed.
     */
    var needBluetooth: () -> Boolean = { false }

    /**
     * The first call within a window schedules one notification after 100 ms; further calls before
     * then do nothing.
     */
    fun update() { if (!queued) { queued = true; main.postDelayed({
        queued = false
        changed(); serviceChanged()
    }, 100) } }

    /** Coalesces updates into one per 100 ms. */
    private var queued = false

    // ---------------- what to do about the files received ----------------

    /** Synchronized so that parallel files never pick the same free name. */
    @Synchronized private fun commit(part: File, name: String, text: Boolean): String {
        // The text file stays in the parts folder and is deleted after it has been read into the
        // message.
        if (text) return part.path // the text only stays here a while, before it turns into a message
        folder.mkdirs()
        // Keeps only the last path segment of the received name.
        val name = leaf(name)
        // A leading dot does not count as an extension: ".profile" has no extension and keeps its
        // whole name as the stem.
        val dot = name.lastIndexOf('.')
        val stem = if (dot > 0) name.substring(0, dot) else name
        val ext = if (dot > 0) name.substring(dot) else ""
        var target = File(folder, name)
        var index = 2
        // If "a.jpg" exists, "a 2.jpg" is tried, then "a 3.jpg", and so on.
        while (target.exists()) { target = File(folder, "$stem $index$ext"); index++ }
        // renameTo fails across file systems, for example when the parts fell back to app storage,
        // so the part is copied and then deleted.
        if (!part.renameTo(target)) { part.copyTo(target); part.delete() }
        // Lets other apps find the new file in the media index.
        MediaScannerConnection.scanFile(context, arrayOf(target.path), null, null)
        return target.path
    }

    /** The last segment of a received name, so that the file lands directly in the folder. */
    private fun leaf(name: String): String {
        // "../x/y.txt" becomes "y.txt", and "dir\\" becomes empty and falls back to the default
        // name.
        val base = name.substringAfterLast('/').substringAfterLast('\\')
        return if (base.isEmpty() || base == "." || base == "..") "файл" else base
    }

    // ---------------- history ----------------

    private var history = runCatching { JSONArray(File(context.filesDir, "history.json").readText()) }
        .getOrDefault(JSONArray())

    /**
     * Ends a job on the main thread: fixes its status, stores it in history and removes it from
     * jobs.
     */
    private fun finish(job: Job, status: String, message: String = "") {
        job.status = status; job.error = message; job.speed = 0.0
        // The pairing code is not kept in the history.
        val entry = job.snapshot().put("code", "")
        // The new entry comes first, followed by at most 59 older ones, so history never holds
        // more than 60 entries.
        history = JSONArray().put(entry).also { array -> for (i in 0 until minOf(history.length(), 59)) array.put(history[i]) }
        // Written on the main thread, like every other change to the history.
        File(context.filesDir, "history.json").writeText(history.toString())
        // Removing the job may let refresh() drop the wake locks and stop the service.
        jobs.remove(job); refresh(); update()
    }

    /**
     * For outgoing jobs only the flag is set; the send thread's catch then finishes the job as
     * cancelled.
     */
    fun cancel(id: String) {
        val job = jobs.firstOrNull { it.id == id } ?: return
        if (!job.incoming) { job.flag.cancel(); return }
        // Forget the acceptance so that a resend asks again.
        job.flagNow?.cancel()
        // Iterating a synchronized set needs its lock held; keys end with the batch because they
        // are sender id plus batch.
        synchronized(accepted) { accepted.removeAll { it.endsWith(job.batch) } }
        // The entry is removed from live first, so the receive path's own finish finds no job.
        live.remove(job.batch); finish(job, "cancelled")
    }

    /**
     * With a null id the history is emptied completely.
     */
    fun forget(id: String?) {
        val kept = JSONArray()
        if (id != null) for (i in 0 until history.length()) {
            val entry = history.getJSONObject(i); if (entry.optString("id") != id) kept.put(entry)
        }
        history = kept
        // The file is rewritten at once so the change survives a restart.
        File(context.filesDir, "history.json").apply { writeText(history.toString()) }
        update()
    }

    /**
     * Returns the saved files of a history entry that still exist on disk.
     */
    fun location(id: String): List<File> {
        for (i in 0 until history.length()) {
            val entry = history.getJSONObject(i); if (entry.optString("id") != id) continue
            // Entries without saved paths, such as texts, give an empty list.
            val array = entry.optJSONArray("saved") ?: return emptyList()
            // Files may have been deleted since.
            return (0 until array.length()).map { File(array.getString(it)) }.filter(File::exists)
        }
        return emptyList()
    }

    // ---------------- transfers ----------------

    val jobs = ArrayList<Job>()

    // ---------------- clipboard ----------------

    fun copy(text: String) = context.getSystemService(ClipboardManager::class.java)
        .setPrimaryClip(ClipData.newPlainText("Beam", text))

    /**
     * Returns an empty string when the clipboard is empty.
     */
    fun paste(): String = context.getSystemService(ClipboardManager::class.java)
        .primaryClip?.getItemAt(0)?.coerceToText(context)?.toString() ?: ""

    // ---------------- trust ----------------

    fun untrust(id: String) { trustedPrefs.edit().remove(id).apply(); update() }

    // ---------------- account ----------------

    fun signIn(login: String, password: String, invite: String?) {
        // Sync right away so the account's devices show up without waiting for the next round.
        account.signIn(login, password, invite); syncAccount(); main.post { update() }
    }

    /**
     * Account devices are cleared at once, so they stop counting as trusted.
     */
    fun signOut() { account.signOut(); accountDevices = emptySet(); update() }

    /**
     * Publishes this device to the account and reloads the account's other devices;
     * a 401 signs out.
     */
    fun syncAccount() {
        // Without a hub client, for example when not signed in, nothing is sent.
        val hubClient = account.hub ?: return
        thread {
            val beam = JSONObject().put("id", me.id).put("name", me.name).put("platform", "android").toString()
            // Publishes this device as a JSON blob under its own id, with the current time as its
            // update mark.
            val written = hubClient.raw("PUT", "/v1/sync/devices/${me.id}",
                JSONObject().put("updated", System.currentTimeMillis()).put("blob", beam))
            // A 401 on the write ends the session on the main thread, and the device list is not
            // reloaded.
            if (written.first == 401) { main.post { signOut() }; return@thread }
            // Reads up to 500 device records in one page.
            val page = hubClient.raw("GET", "/v1/sync/devices?since=0&limit=500", null)
            if (page.first != 200) return@thread
            val items = (page.second as? JSONObject)?.optJSONArray("items") ?: return@thread
            val fresh = HashSet<String>()
            for (i in 0 until items.length()) {
                val item = items.getJSONObject(i)
                // Records marked deleted are skipped.
                if (item.optBoolean("deleted")) continue
                // A blob that is not valid JSON counts as having no id and is skipped.
                val id = runCatching { JSONObject(item.optString("blob")).optString("id") }.getOrNull()
                // This device's own record is left out, so it never trusts itself.
                if (id?.isNotEmpty() == true && id != me.id) fresh.add(id)
            }
            // The interface is woken only when the set actually changed.
            main.post { if (fresh != accountDevices) { accountDevices = fresh; update() } }
        }
    }

    companion object {
        private const val GRACE = 90_000L
        /**
         * Default TCP port; PORT + 2 is the loopback cable probe.
         */
        private const val PORT = 53_531

        @Volatile private var instance: Engine? = null

        // One Engine per process.
        fun of(context: Context) = instance ?: synchronized(this) {
            // Checked again inside the lock so two threads cannot create two Engines; the
            // application context is kept so no Activity is held.
            instance ?: Engine(context.applicationContext).also { instance = it }
        }
    }

    /**
     * Declared last, so every property is initialised before this runs.
     */
    init {
        // The first refresh is posted, so it runs on the main thread once construction has
        // finished.
        main.post { refresh() }
        // The first tick comes after 1 s; after that the tick schedules itself.
        main.postDelayed(tick, 1_000)
    }
}
