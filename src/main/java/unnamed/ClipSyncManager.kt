/*
 * Keeps one shared UI state for a phone paired with a PC and runs the link and HTTP calls that
 * fill it. Discovery polling offers unpaired PCs until one is paired. startPairing hands off to a
 * pairing session, and savePairing stores the result and reconnects through Beam.linkConnect,
 * which supplies baseUrl. All HTTP helpers build on baseUrl, so request fails and fileUrl or
 * thumbUrl return null until connectToPc has succeeded. refreshStatus re-reads interfaces, link
 * status and LAN address, then pulls new clips and outbox files using per-PC cursors kept in
 * preferences; `app` must be assigned before anything touches preferences, the clipboard or
 * notifications.
 */
package unnamed

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import androidx.core.content.edit
import beam.Beam
import java.io.IOException
import java.net.HttpURLConnection
import java.net.NetworkInterface
import java.net.URL
import java.net.URLEncoder
import java.security.SecureRandom
import java.time.Instant
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

object ClipSyncManager {
    private const val PREFS = "pc"

    lateinit var app: Context
    var pollJob: Job? = null
    /**
     * Only read in refreshStatus: while false, going from offline to online launches
     * BeamSyncRuntime.resume.
     */
    var networkReady = false
    /**
     * Last interface dump pushed to the link layer, kept so an unchanged dump is not sent again.
     */
    var lastNetworkInfo: String? = null

    /**
     * Volatile because fetchClips reads it on an IO thread to choose between writing the clipboard
     * now and parking the clip in pendingClip.
     */
    @Volatile
    var inForeground = false
    var pendingClip: ClipItem? = null

    val state: MutableStateFlow<UiState2> = MutableStateFlow(
        UiState2(
            pairedDevice = null,
            online = false,
            lan = false,
            denied = false,
            path = "",
            latencyMs = 0.0,
            charging = false,
            hasNic = false,
            baseUrl = null,
            discovering = false,
            discovered = emptyList(),
            pendingPc = null,
            pendingPairing = null,
            currentDir = "",
            data = null,
            entries = emptyList(),
            loading = false,
            error = null,
            thumbnailRequested = false,
            messages = emptyList(),
            clips = emptyList(),
            stage = null,
            statusMessage = null
        )
    )
    /**
     * Read-only view for observers; writes go through `state`.
     */
    val stateStore: StateFlow<UiState2> = state.asStateFlow()
    /**
     * SupervisorJob keeps one failing child from cancelling its siblings, and the IO dispatcher
     * suits the blocking sockets and HTTP used here.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Ids of discovered PCs the user dismissed; they are not offered again.
    val seenClipIds: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet<String>())
    val secureRandom = SecureRandom()
    /**
     * Created once per process and not persisted here: 16 random bytes give 32 hex characters.
     */
    val deviceId: String by lazy { randomHex(16) }

    fun addMessage(message: Message) {
        // Newest message goes first and the list is capped at 30, so the oldest falls off.
        state.update { it.copy(messages = (listOf(message) + it.messages).take(30)) }
        BeamNotifications.update(app)
    }

    /**
     * Windows-style join: "C:\" + "a" gives "C:\a", while "C:\Users" + "a" gives "C:\Users\a".
     */
    fun joinPath(left: String, right: String): String =
        if (left.endsWith("\\")) left + right else "$left\\$right"

    fun refreshStatus() {
        refreshNetworkState(false)
        val currentPairing = state.value.pairedDevice
        // A pairing without baseUrl means the link is not up yet, so connect before reading
        // status.
        if (currentPairing != null && state.value.baseUrl == null) {
            connectToPc(currentPairing)
        }
        val status = JSONObject(Beam.linkStatus())
        // Captured before the update so the offline-to-online transition can be detected below.
        val wasOnline = state.value.online
        state.update { state ->
            state.copy(
                online = currentPairing != null && status.optBoolean("online"),
                lan = status.optBoolean("lan"),
                path = status.optString("path"),
                latencyMs = status.optDouble("latencyMs", 0.0),
                denied = currentPairing != null && status.optBoolean("denied")
            )
        }
        if (currentPairing != null) {
            val lanPort = currentPairing.lanPort
            val currentLan = Beam.linkCurrentLan().takeIf { it.isNotEmpty() }
            if (currentLan != null) {
                // "[fe80::1]:7071" yields host "fe80::1" and port 7071; with no colon the whole
                // string is the host and the port falls back to the saved lanPort.
                val host = currentLan.substringBeforeLast(':').trim('[', ']')
                val port = currentLan.substringAfterLast(':', currentLan).toIntOrNull() ?: lanPort
                // Saving only on change avoids rewriting preferences; savePairing does not
                // reconnect, because pcId, fp and token stay the same.
                if (host != currentPairing.lanIp || port != lanPort) {
                    savePairing(currentPairing.copy(lanIp = host, lanPort = port))
                }
            }
            if (state.value.online && !wasOnline) {
                // On reconnect the listing is reloaded only if it is empty or ended in an error.
                if (state.value.entries.isEmpty() || state.value.error != null) {
                    loadDirectory(state.value.currentDir)
                }
                if (!networkReady) scope.launch { BeamSyncRuntime.resume() }
            }
            if (state.value.online) {
                // Wrapped separately so a failing clip fetch still lets the outbox be checked.
                runCatching { fetchClips(resetCursor = false) }
                runCatching { fetchOutbox() }
            }
        }
    }

    /**
     * Returns the response body as text; a status of 400 or above throws an IOException carrying
     * the server's error text, and the connection is closed either way.
     */
    fun request(method: String, path: String, body: ByteArray? = null): String {
        val connection = openConnection(path, method)
        return try {
            if (body != null) {
                connection.doOutput = true
                connection.outputStream.use { it.write(body) }
            }
            if (connection.responseCode >= 400) throw IOException(readError(connection))
            connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    fun loadDirectory(path: String) {
        // Set synchronously so the loading flag shows before the coroutine starts.
        state.update { it.copy(loading = true, error = null) }
        scope.launch { DirectoryLoader.load(path) }
    }

    fun startPolling() {
        // Only one discovery loop runs at a time.
        if (pollJob?.isActive == true) return
        pollJob = scope.launch { runDiscoveryLoop() }
    }

    fun connectToPc(pairedDevice: PairedDevice) {
        val input = JSONObject(
            mapOf(
                "pcId" to pairedDevice.pcId,
                "lanIp" to pairedDevice.lanIp,
                "lanPort" to pairedDevice.lanPort,
                "fp" to pairedDevice.fp,
                "token" to pairedDevice.token,
                "deviceId" to deviceId
            )
        ).toString()
        // Failures are swallowed, leaving baseUrl as it was; refreshStatus tries again while it
        // stays null.
        runCatching { Beam.linkConnect(input) }
            .onSuccess { baseUrl -> state.update { it.copy(baseUrl = baseUrl) } }
    }

    fun dismissPendingPc() {
        val pending = state.value.pendingPc
        if (pending != null) {
            seenClipIds.add(pending.id)
        }
        state.update { it.copy(pendingPc = null) }
    }

    fun downloadFile(file: RemoteFile, saveToPictures: Boolean = false, onDone: (() -> Unit)? = null) {
        val name = file.name
        // Quietly does nothing when not connected.
        val url = fileUrl(file.path) ?: return
        val placeholderId = "d${System.nanoTime()}"
        val mimeType = MediaDownloadSink.getMimeType(name)
        // The message is listed before the download starts, and its id is handed to
        // FileDownloader.
        addMessage(Message(placeholderId, name, false, mimeType, file.size))
        scope.launch { FileDownloader.download(mimeType, file, url, placeholderId, onDone, saveToPictures) }
    }

    fun fetchClips(resetCursor: Boolean) {
        val preferences = getPrefs()
        val pairedDevice = state.value.pairedDevice
        val cursorKey = "clip_last_${pairedDevice?.pcId ?: ""}"
        // -1 marks a PC whose clips have never been fetched.
        val lastSeen = preferences.getLong(cursorKey, -1L)
        // Asks from 0 when reset or when no cursor exists yet.
        val clips = JSONObject(request("GET", "/api/clips?after=${if (resetCursor || lastSeen < 0) 0 else lastSeen}"))
        val items = clips.optJSONArray("clips") ?: JSONArray()
        val fetched = (0 until items.length()).map { index ->
            with(items.getJSONObject(index)) {
                ClipItem(
                    getLong("id"),
                    optString("text"),
                    optString("from"),
                    optBoolean("fromPc"),
                    runCatching { Instant.parse(optString("at")).toEpochMilli() }.getOrDefault(System.currentTimeMillis())
                )
            }
        }
        val last = clips.optLong("last", 0L)
        state.update { existing ->
            val merged = if (resetCursor) fetched else ((fetched + existing.clips.filter { old -> fetched.none { it.id == old.id } }).sortedByDescending { it.time }).take(50)
            existing.copy(clips = merged)
        }
        // Skipped on the first fetch so old history is not pushed to the clipboard.
        if (lastSeen >= 0) {
            // Takes the first PC-sent clip in response order whose id is above the old cursor.
            val newest = fetched.firstOrNull { it.fromPc && it.id > lastSeen }
            if (newest != null) {
                if (inForeground) copyToClipboard(newest, "Copied from PC") else pendingClip = newest
            }
        }
        // The cursor becomes the server's "last", or 0 when that field is absent.
        if (last != lastSeen) {
            getPrefs().edit { putLong("clip_last_${state.value.pairedDevice?.pcId ?: ""}", last) }
        }
    }

    fun copyToClipboard(clip: ClipItem, message: String) {
        app.getSystemService(ClipboardManager::class.java)
            .setPrimaryClip(ClipData.newPlainText("Beam", clip.text))
        state.update { it.copy(statusMessage = message) }
    }

    fun fetchOutbox() {
        // Per-PC outbox cursor, starting at 0.
        val lastOut = getPrefs().getLong("out_last_${state.value.pairedDevice?.pcId ?: ""}", 0L)
        // A response without a "files" array is ignored.
        val batch = JSONObject(request("GET", "/api/outbox?after=$lastOut")).optJSONArray("files") ?: return
        if (batch.length() == 0) return
        val items = (0 until batch.length()).map { batch.getJSONObject(it) }
        // The cursor moves to the highest id before the downloads run, so these files are not
        // requested again even if receiving fails.
        val maxId = items.maxOf { it.getLong("id") }
        getPrefs().edit { putLong("out_last_${state.value.pairedDevice?.pcId ?: ""}", maxId) }
        state.update {
            it.copy(
                statusMessage = if (items.size == 1)
                    "Receiving ${items[0].optString("name")} from your PC"
                else
                    "Receiving ${items.size} files from your PC"
            )
        }
        scope.launch { OutboxDownloader.receive(items) }
    }

    fun fileUrl(path: String): String? {
        val baseUrl = state.value.baseUrl ?: return null
        // The path is URL-encoded into the p query parameter.
        return baseUrl + "/api/file?p=" + URLEncoder.encode(path, "UTF-8")
    }

    fun getPrefs(): SharedPreferences = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun randomHex(length: Int): String {
        val bytes = ByteArray(length)
        secureRandom.nextBytes(bytes)
        // Two hex characters per byte, so length 16 gives 32 characters.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    fun openConnection(path: String, method: String): HttpURLConnection {
        val baseUrl = state.value.baseUrl
        if (baseUrl == null) {
            // Throws IllegalStateException, which request passes to its caller.
            error("Not connected to your PC")
        }
        return (URL(baseUrl + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // 15 s to connect, 30 s to read.
            connectTimeout = 15_000
            readTimeout = 30_000
        }
    }

    /**
     * Uses the trimmed error body, or "HTTP 404"-style text when there is none.
     */
    fun readError(connection: HttpURLConnection): String =
        connection.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
            .trim().ifEmpty { "HTTP ${connection.responseCode}" }

    // Tries the tethering screen first, then falls back to broader settings screens.
    fun openTetherSettings() {
        val intents = listOf(
            Intent("android.settings.TETHER_SETTINGS"),
            Intent("android.settings.WIRELESS_SETTINGS"),
            Intent("android.settings.SETTINGS")
        )
        for (intent in intents) {
            val result = runCatching { app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            // Stops at the first screen that launches; if none does, nothing happens.
            if (result.isSuccess) break
        }
    }

    fun startPairing(pairing: PairingInfo) {
        // Zero-padded to four digits, so 42 becomes "0042".
        val compareNumber = "%04d".format(secureRandom.nextInt(10_000))
        state.update {
            // A non-null pendingPairing halts LAN discovery in runDiscoveryLoop until it is
            // cleared.
            it.copy(pendingPc = null, pendingPairing = Pair(pairing.name, compareNumber), error = null, stage = "pairing")
        }
        scope.launch { PairingSession.run(pairing, compareNumber) }
    }

    fun parseNics(array: JSONArray?): ArrayList<NicInfo> {
        val result = ArrayList<NicInfo>()
        // A null array gives an empty list.
        if (array == null) return result
        for (index in 0 until array.length()) {
            val item = array.getJSONObject(index)
            result.add(NicInfo(item.optString("name"), item.optString("mac"), item.optString("ip"), item.optString("broadcast")))
        }
        return result
    }

    fun updateMessage(id: String, transform: (Message) -> Message) {
        // An unknown id leaves all messages unchanged.
        state.update { current ->
            current.copy(messages = current.messages.map { message -> if (message.id == id) transform(message) else message })
        }
        BeamNotifications.update(app)
    }

    fun savePairing(pairing: PairedDevice) {
        val nicsArray = JSONArray(
            pairing.nics.map { nic ->
                JSONObject(
                    mapOf(
                        "name" to nic.name,
                        "mac" to nic.mac,
                        "ip" to nic.ip,
                        "broadcast" to nic.broadcast
                    )
                )
            }
        )
        val json = JSONObject(
            mapOf(
                "pcId" to pairing.pcId,
                "pcName" to pairing.pcName,
                "token" to pairing.token,
                "lanIp" to pairing.lanIp,
                "lanPort" to pairing.lanPort,
                "fp" to pairing.fp
            )
        ).put("nics", nicsArray)
        // One pairing is stored, under the "paired" key, replacing any earlier one.
        getPrefs().edit { putString("paired", json.toString()) }
        val previous = state.value.pairedDevice
        // Cold means a first pairing or a new identity; a changed LAN address alone is not cold.
        val cold = previous == null || previous.fp != pairing.fp || previous.token != pairing.token || previous.pcId != pairing.pcId
        state.update { it.copy(pairedDevice = pairing) }
        // Reconnects only when a link is up; otherwise refreshStatus connects because baseUrl is
        // still null.
        if (cold && state.value.baseUrl != null) connectToPc(pairing)
    }

    fun thumbUrl(path: String, width: Int): String? {
        val baseUrl = state.value.baseUrl ?: return null
        // Like fileUrl, with the requested width added.
        return baseUrl + "/api/thumb?p=" + URLEncoder.encode(path, "UTF-8") + "&w=" + width
    }

    fun refreshNetworkState(force: Boolean) {
        val info = runCatching {
            // One line per interface from NicFormatter; any failure gives an empty string.
            NetworkInterface.getNetworkInterfaces()?.let { Collections.list(it) }.orEmpty()
                .joinToString("\n") { NicFormatter.format(it) }
        }.getOrDefault("")
        // Pushed to the link layer only when changed, unless forced.
        if (force || info != lastNetworkInfo) {
            lastNetworkInfo = info
            runCatching { Beam.linkUpdateNetwork(info, "") }
        }
        // A USB tethering interface that is up and has an IPv4 address.
        val usbTethered = info.lineSequence().any { line ->
            val parts = line.split('|')
            // Lines need at least eight '|'-separated fields: field 0 is the name, field 3 must be
            // "1", and field 7 holds comma-separated addresses where one with a dot counts as
            // IPv4.
            parts.size >= 8 &&
                (parts[0].startsWith("ncm") || parts[0].startsWith("rndis") || parts[0].startsWith("usb")) &&
                parts[3] == "1" &&
                parts[7].split(',').any { it.contains('.') }
        }
        val usbPlugged = runCatching {
            // A null receiver returns the sticky battery broadcast without registering; a plugged
            // value of 2 is BatteryManager.BATTERY_PLUGGED_USB.
            val intent = app.registerReceiver(null, IntentFilter("android.intent.action.BATTERY_CHANGED"))
            intent != null && intent.getIntExtra("plugged", 0) == 2
        }.getOrDefault(false)
        // State is emitted only when a flag changes.
        if (usbTethered != state.value.hasNic || usbPlugged != state.value.charging) {
            state.update { it.copy(charging = usbPlugged, hasNic = usbTethered) }
        }
    }

    suspend fun runDiscoveryLoop() {
        // Forced so the first pass always pushes interfaces to the link layer.
        refreshNetworkState(true)
        state.update { it.copy(discovering = true) }
        try {
            while (true) {
                refreshNetworkState(false)
                val devices = state.value
                // Scans only while no PC is paired and no pairing is in progress.
                if (devices.pairedDevice == null && devices.pendingPairing == null) {
                    val array = JSONArray(Beam.lanDiscover(1500L))
                    val discovered = (0 until array.length()).map { index ->
                        val item = array.getJSONObject(index)
                        // Name defaults to "PC" and port to 7071; a missing id, ip or fp throws,
                        // which ends the loop.
                        PairingInfo(item.getString("id"), item.optString("name", "PC"), item.getString("ip"), item.optInt("port", 7071), item.getString("fp"), item.optBoolean("usb"))
                    }
                    state.update { current ->
                        val pending = current.pendingPc
                            ?: discovered.firstOrNull { it.id !in seenClipIds }
                        current.copy(discovered = discovered, pendingPc = if (current.pairedDevice == null) pending else null)
                    }
                }
                // A pause of 2.5 s between passes, also where cancelling the job takes effect.
                delay(2500)
            }
        } finally {
            // Clears the flag however the loop ends, including cancellation.
            state.update { it.copy(discovering = false) }
        }
    }
}
