/*
 * Checks the sending side against a TestPeer. Picked files and plain text arrive intact, the offer
 * code in transfers matches the one the peer got, a cancel is filed as cancelled, and a missing
 * peer or empty text is refused. seen() makes the peer announce until the app lists it, because
 * send needs a known peer. peer.gate is set before a send and counted down only after the checks,
 * so the test can inspect the job while the transfer is held.
 */
package app.beam.share

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageShadow::class])
class SendTest {
    private val app = App()
    private val peer = TestPeer("Ноутбук")

    @After fun close() { peer.close(); app.close() }

    private fun seen() = app.until { peer.announce(); app.peer("Ноутбук") != null }

    @Test fun selectedFilesReachThePeerWithTheCodeShown() {
        seen()
        app.call("pick")
        // 3 MiB of bytes cycling through 0..255, so any misordering shows in the comparison.
        val body = ByteArray(3 shl 20) { it.toByte() }
        shadowOf(app.activity).receiveResult(shadowOf(app.activity).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().apply { clipData = ClipData.newRawUri("", Files.share("a.txt", "a".toByteArray())).apply {
                addItem(ClipData.Item(Files.share("фото.jpg", body))) } })
        app.until { app.state().list("files").size == 2 }
        peer.gate = CountDownLatch(1)
        app.call("send", "peer" to peer.me.id)
        // asked yields the offer as the peer saw it, including the code compared below.
        val offer = peer.asked.poll(10, TimeUnit.SECONDS)!!
        app.until { app.state().list("transfers").firstOrNull()?.optString("code")?.isNotEmpty() == true }
        val job = app.state().list("transfers")[0]
        assertEquals(offer.code, job.getString("code"))
        assertEquals("Ноутбук", job.getString("peer"))
        peer.gate!!.countDown()
        val (_, saved) = peer.received.poll(10, TimeUnit.SECONDS)!!
        assertEquals("a", File(saved[0].location).readText())
        assertEquals(body.toList(), File(saved[1].location).readBytes().toList())
        app.until { app.state().list("history").isNotEmpty() }
        val done = app.state().list("history")[0]
        assertEquals("done", done.getString("status"))
        // done counts the bytes of all files: 3 MiB plus the 1-byte a.txt, which makes 3145729.
        assertEquals(body.size + 1L, done.getLong("done"))
    }

    @Test fun textReachesThePeerAsText() {
        seen()
        app.call("send", "peer" to peer.me.id, "text" to "привет")
        val (offer, saved) = peer.received.poll(10, TimeUnit.SECONDS)!!
        assertEquals(true, offer.text)
        assertEquals("привет", File(saved[0].location).readText())
        app.until { app.state().list("history").firstOrNull()?.optString("text") == "привет" }
    }

    @Test fun cancelEndsTheTransfer() {
        seen()
        peer.gate = CountDownLatch(1)
        app.call("send", "peer" to peer.me.id, "text" to "ждём")
        peer.asked.poll(10, TimeUnit.SECONDS)!!
        // The cancel happens while the peer still holds the offer behind the gate.
        app.call("cancel", "id" to app.state().list("transfers")[0].getString("id"))
        app.until { app.state().list("history").firstOrNull()?.optString("status") == "cancelled" }
        // Releasing the gate keeps the peer's thread from staying blocked after the test.
        peer.gate!!.countDown()
    }

    @Test fun aPeerThatIsGoneOrAnEmptyTextIsRefused() {
        // nobody matches no listed peer, so the notice appears at once.
        app.call("send", "peer" to "nobody", "text" to "x")
        assertEquals("Устройство пропало", app.state().getString("notice"))
        seen()
        app.call("send", "peer" to peer.me.id, "text" to "")
        assertEquals("Слишком длинный текст", app.state().getString("notice"))
    }
}
