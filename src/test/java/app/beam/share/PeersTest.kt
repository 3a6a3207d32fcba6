package app.beam.share

import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageShadow::class])
class PeersTest {
    private val closing = ArrayList<AutoCloseable>()
    /**
     * add(0, it) puts each new resource at the front, so the first one built is closed last.
     * closed() returns its receiver so it can wrap a constructor call.
     */
    private fun <T : AutoCloseable> T.closed() = also { closing.add(0, it) }

    @After fun close() = closing.forEach { it.close() }

    @Test fun announcedPeerIsListedAndExpires() {
        val app = App().closed()
        val peer = TestPeer("Ноутбук").closed()
        // announce() sits inside the condition, so the peer announces again on each check until it
        // is listed.
        app.until { peer.announce(); app.peer("Ноутбук") != null }
        val listed = app.peer("Ноутбук")!!
        assertEquals(peer.me.id, listed.getString("id"))
        assertEquals("127.0.0.1", listed.getString("address"))
        // Heard no more, it is dropped after 14 s on this link.
        app.until(40) { app.peer("Ноутбук") == null }
    }

    @Test fun cableProbeListsWhatAnswersOn53533() {
        val app = App().closed()
        TestPeer("Кабель", 53533).closed()
        // There is no announce() here, so the listing comes from the app reaching the TestPeer on
        // 53533 by itself.
        app.until { app.peer("Кабель") != null }
        assertEquals("cable", app.peer("Кабель")!!.getString("link"))
    }

    @Test fun manualAddressIsCheckedSavedAndProbed() {
        // The peer holds the default port first, so the app falls back to another one.
        val peer = TestPeer("Ручной", 53531).closed()
        val app = App().closed()
        app.until { app.engine.port != 0 }
        assertNotEquals(53531, app.engine.port)
        // Spaces around the address are accepted. The link becomes manual once the probe is
        // answered.
        app.call("connect", "address" to " 127.0.0.1 ")
        app.until { app.peer("Ручной")?.optString("link") == "manual" }
        assertEquals(peer.me.id, app.peer("Ручной")!!.getString("id"))
    }

    @Test fun badAddressAndSilentAddressGiveTheirNotices() {
        // Something holds the default port but never answers as Beam.
        val silent = ServerSocket(53531).closed()
        // A background loop accepts and closes connections. runCatching ends it quietly when
        // close() shuts the socket and accept throws.
        Thread { runCatching { while (true) silent.accept().close() } }.start()
        val app = App().closed()
        // An address with only three parts fails the format check at once, so the notice is
        // already in state().
        app.call("connect", "address" to "192.168.0")
        assertEquals("Нужен адрес вида 192.168.0.5", app.state().getString("notice"))
        app.call("connect", "address" to "127.0.0.1")
        var notice = ""
        // The probe's result arrives later through pushed(), so each check copies out the notice
        // until a non-empty one appears.
        app.until { app.pushed()?.optString("notice")?.also { notice = it }?.isNotEmpty() == true }
        assertEquals("По адресу 127.0.0.1 не отвечает Beam", notice)
        assertNull(app.peer("Ручной"))
    }
}
