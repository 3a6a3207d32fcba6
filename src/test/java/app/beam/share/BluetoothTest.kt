/*
 * Checks the app's Bluetooth link under Robolectric. Turning it on asks for the connect permission
 * and then for the adapter, a refused permission switches it back off, and a bonded device is
 * listed and exchanges data over RFCOMM in both directions. Remote wraps the two streams of a
 * shadow socket as a ByteStream, so Transfer and TestPeer can play the laptop's side on a
 * background thread. Tests that need a working link call ready() first, which sets up the shadows
 * before building App. Every test assigns app, because close() reads it.
 */
package app.beam.share

import android.Manifest
import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothServerSocket
import android.content.Intent
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageShadow::class])
class BluetoothTest {
    private val application = RuntimeEnvironment.getApplication()
    private val adapter: BluetoothAdapter = application.getSystemService(BluetoothManager::class.java).adapter
    /**
     * The adapter comes from the shadowed system BluetoothManager, and laptop is the remote device
     * object that ready() names and bonds.
     */
    private val laptop = adapter.getRemoteDevice("00:11:22:33:44:55")
    private val peer = TestPeer("Ноутбук")
    /**
     * lateinit because the first two tests must build App before any permission is granted.
     * Reading it unassigned in close() would throw.
     */
    private lateinit var app: App

    @After fun close() { peer.close(); app.close() }

    /** The remote end of an RFCOMM socket, as a ByteStream for the project's own Transfer code. */
    private class Remote(private val input: InputStream, private val output: OutputStream) : ByteStream {
        override val chunk = 4096
        override fun read(into: ByteArray, count: Int) {
            var read = 0
            // InputStream.read may return fewer bytes than asked, so the loop advances read by
            // each result until count bytes are in. A result of -1 means the other end closed; it
            // becomes BeamError rather than an endless loop. For example, count 4096 served as
            // 1000 and then 3096 fills the array in two passes.
            while (read < count) read += input.read(into, read, count - read).also { if (it < 0) throw BeamError("closed") }
        }
        override fun write(data: ByteArray, count: Int) = output.write(data, 0, count)
        override fun flush() = output.flush()
        /**
         * Only the output stream is closed here.
         */
        override fun close() = output.close()
    }

    /** The app's RFCOMM server, where a device connects. */
    private fun listening() = Engine::class.java.getDeclaredField("bluetooth").apply { isAccessible = true }.get(app.engine)
        .let { Bluetooth::class.java.getDeclaredField("server").apply { isAccessible = true }.get(it) as BluetoothServerSocket? }

    /**
     * Order matters: the permission, the enabled adapter and the named, bonded laptop are set
     * before App is built and Bluetooth is switched on. The switch therefore does not stop at the
     * permission or enable requests that the first test expects.
     */
    private fun ready() {
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setEnabled(true)
        shadowOf(laptop).setName("Ноутбук")
        shadowOf(adapter).setBondedDevices(setOf(laptop))
        app = App()
        app.call("set", "key" to "bluetooth", "value" to true)
    }

    @Test fun turningItOnAsksForThePermissionThenForTheAdapter() {
        app = App()
        app.call("set", "key" to "bluetooth", "value" to true)
        val asked = shadowOf(app.activity).nextStartedActivityForResult
        assertEquals(listOf(Manifest.permission.BLUETOOTH_CONNECT),
            asked.intent.getStringArrayExtra(PERMISSION_NAMES)!!.toList())
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        // The reply mimics the permission dialog. 0 is PackageManager.PERMISSION_GRANTED, and only
        // after it does the app go on to ask for the adapter.
        shadowOf(app.activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent()
            .putExtra(PERMISSION_NAMES, arrayOf(Manifest.permission.BLUETOOTH_CONNECT))
            .putExtra(PERMISSION_RESULTS, intArrayOf(0)))
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(app.activity).nextStartedActivity.action)
    }

    @Test fun refusedPermissionTurnsItOffAgain() {
        app = App()
        app.call("set", "key" to "bluetooth", "value" to true)
        val asked = shadowOf(app.activity).nextStartedActivityForResult
        // -1 is PERMISSION_DENIED and the permission is never granted here, so the setting must
        // fall back to false with a notice.
        shadowOf(app.activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent()
            .putExtra(PERMISSION_NAMES, arrayOf(Manifest.permission.BLUETOOTH_CONNECT))
            .putExtra(PERMISSION_RESULTS, intArrayOf(-1)))
        val state = app.state()
        assertEquals(false, state.getJSONObject("settings").getBoolean("bluetooth"))
        assertEquals("Без разрешения Bluetooth не работает", state.getString("notice"))
    }

    @Test fun pairedDeviceIsListedAndATextGoesToItOverRfcomm() {
        ready()
        val listed = app.peer("Ноутбук")!!
        // A Bluetooth peer's id is bt: followed by the device address; send below uses the same
        // id.
        assertEquals("bt:00:11:22:33:44:55", listed.getString("id"))
        assertEquals("bluetooth", listed.getString("link"))
        val socket = laptop.createRfcommSocketToServiceRecord(SERVICE)
        val got = LinkedBlockingQueue<Pair<Offer, List<Saved>>>()
        thread {
            // In the socket shadow, outputStreamSink yields what the app writes and
            // inputStreamFeeder feeds what it reads, so they serve as Remote's input and output.
            // Receive runs on its own thread because the app's send call drives the other end.
            got.add(Transfer.receive(Remote(shadowOf(socket).outputStreamSink, shadowOf(socket).inputStreamFeeder),
                peer.receiver, CancelFlag()) { _, _, _ -> }!!)
        }
        app.call("send", "peer" to "bt:00:11:22:33:44:55", "text" to "по воздуху")
        // poll gives up after 20 s, and the !! then fails the test instead of leaving it hanging.
        val (offer, saved) = got.poll(20, TimeUnit.SECONDS)!!
        assertEquals(true, offer.text)
        assertEquals("по воздуху", File(saved[0].location).readText())
        app.until { app.state().list("history").firstOrNull()?.optString("status") == "done" }
    }

    @Test fun fileOfferedOverAnIncomingConnectionIsReceivedUntilItIsTurnedOff() {
        ready()
        // acceptAll lets the app take the offer without an incoming prompt, since this test makes
        // no answer call.
        app.call("set", "key" to "acceptAll", "value" to true)
        // deviceConnected hands the app's server socket an incoming connection from laptop and
        // returns the test's end of it. listening() is read by reflection and is null when there
        // is no server.
        val socket = shadowOf(listening()!!).deviceConnected(laptop)
        thread { peer.send(Remote(shadowOf(socket).outputStreamSink, shadowOf(socket).inputStreamFeeder), mapOf("фото.jpg" to ByteArray(50_000) { 1 })) }
        app.until { app.state().list("history").firstOrNull()?.optString("status") == "done" }
        assertEquals("bluetooth", app.state().list("history")[0].getString("link"))
        app.call("set", "key" to "bluetooth", "value" to false)
        // Turning Bluetooth off leaves the reflected server field null.
        assertEquals(null, listening())
    }
}
