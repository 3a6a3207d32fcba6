/*
 * Checks the foreground service. It starts only once background mode is on or a transfer runs, its
 * notification shows the device count or the running transfer, and its Stop action turns
 * background mode off. run() plays the system's part: it creates the service, delivers one start
 * command and returns the notification the service put in the foreground. started() drains
 * Robolectric's record of started services and returns the last one, or null if there is none.
 */
package app.beam.share

import android.app.Notification
import android.content.Intent
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageShadow::class])
class ServiceTest {
    private val system = shadowOf(RuntimeEnvironment.getApplication())
    private val app = App()
    private val peer = TestPeer("Ноутбук")

    @After fun close() { peer.close(); app.close() }

    /** The service as the system runs it on a start request; its notification. */
    private fun run(intent: Intent): Notification? {
        // startCommand(0, 1) delivers the intent with no flags as start id 1.
        val service = Robolectric.buildService(BeamService::class.java, intent).create().startCommand(0, 1).get()
        return shadowOf(service).lastForegroundNotification
    }

    private fun started(): Intent? {
        var last: Intent? = null
        // Each nextStartedService call removes one entry, so the loop keeps the latest until none
        // are left.
        while (true) last = system.nextStartedService ?: return last
    }

    @Test fun backgroundModeKeepsTheServiceLiveWithTheDevicesCount() {
        app.until { app.engine.port != 0 }
        // With the engine listening but background mode off, no service has been started.
        assertNull(started())
        app.until { peer.announce(); app.peer("Ноутбук") != null }
        app.call("set", "key" to "background", "value" to true)
        val intent = started()!!
        assertEquals(BeamService::class.java.name, intent.component!!.className)
        val shown = run(intent)!!
        assertEquals("Beam is live", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("1 device connected", shown.extras.getString(Notification.EXTRA_TEXT))
        // Its Stop action turns background mode off, and with nothing sent the service stops.
        run(Intent(intent).setAction("app.beam.share.STOP"))
        // The stop is seen through the application's record of stopped services.
        app.until { system.nextStoppedService != null }
        assertEquals(false, app.state().getJSONObject("settings").getBoolean("background"))
    }

    @Test fun aRunningTransferShowsItsNameAndPercent() {
        app.until { peer.announce(); app.peer("Ноутбук") != null }
        peer.gate = CountDownLatch(1)
        app.call("send", "peer" to peer.me.id, "text" to "привет")
        peer.asked.poll(10, TimeUnit.SECONDS)!!
        // A send alone starts the service. The gate holds the transfer at 0% while the
        // notification is read.
        val shown = run(started()!!)!!
        assertEquals("Beam · transferring", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("привет · 0%", shown.extras.getString(Notification.EXTRA_TEXT))
        peer.gate!!.countDown()
        app.until { app.state().list("history").isNotEmpty() }
        app.until { system.nextStoppedService != null }
    }
}
