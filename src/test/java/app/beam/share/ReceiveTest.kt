/*
 * Checks the receiving side. An incoming offer is shown and answered, and accepted files land in
 * Download/Beam under unique names. Trust and acceptAll skip the prompt, a cancel is filed, and a
 * broken connection resumes into the same job. TestPeer or Transfer.send plays the sender on
 * background threads, while the test drives the app through call and reads state(). offer()
 * returns a queue that the sender thread fills with its outcome, so a test can check either the
 * code or a Rejected failure.
 */
package app.beam.share

import android.os.Environment
import java.io.File
import java.io.InputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageShadow::class])
class ReceiveTest {
    private val app = App()
    private val peer = TestPeer("Ноутбук")

    @After fun close() { peer.close(); app.close() }

    /** The peer sends in the background; the result is its code, or what it threw. */
    private fun offer(files: Map<String, ByteArray>, text: Boolean = false) = LinkedBlockingQueue<Any>().also { out ->
        thread { out.add(runCatching { peer.send(app.engine.port, files, text) }.let { it.getOrNull() ?: it.exceptionOrNull()!! }) }
    }

    private fun incoming(): JSONObject {
        app.until { app.state().has("incoming") }
        return app.state().getJSONObject("incoming")
    }

    private fun history(count: Int): List<JSONObject> {
        app.until { app.state().list("history").size == count }
        return app.state().list("history")
    }

    private val folder get() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Beam")

    @Test fun acceptedOfferLandsInDownloadBeamUnderUniqueNames() {
        app.until { app.engine.port != 0 }
        // The second name ends in a space. They are saved as a.txt and a 2.txt, so the space is
        // dropped and the clash is numbered before the extension.
        val sent = offer(mapOf("a.txt" to "один".toByteArray(), "a.txt " to "два".toByteArray()))
        val shown = incoming()
        assertEquals("Ноутбук", shown.getString("peer"))
        assertEquals(2, shown.getInt("count"))
        app.call("answer", "id" to shown.getString("id"), "accept" to true)
        // The sender's return value is the same code that the prompt showed.
        assertEquals(shown.getString("code"), sent.poll(10, TimeUnit.SECONDS))
        val entry = history(1)[0]
        assertEquals("in", entry.getString("dir"))
        assertEquals("done", entry.getString("status"))
        val saved = entry.getJSONArray("saved").let { a -> (0 until a.length()).map { File(a.getString(it)) } }
        assertEquals(listOf("a.txt", "a 2.txt"), saved.map { it.name })
        assertEquals(folder, saved[0].parentFile)
        assertEquals("два", saved[1].readText())
    }

    @Test fun declinedOfferIsRejectedAtTheSender() {
        val sent = offer(mapOf("a.txt" to "x".toByteArray()))
        app.call("answer", "id" to incoming().getString("id"), "accept" to false)
        // Declining makes the peer's send throw Rejected, which offer() queued in place of a code.
        assertTrue(sent.poll(10, TimeUnit.SECONDS) is Rejected)
        assertFalse(app.state().has("incoming"))
    }

    @Test fun acceptAndTrustListsThePeerAndItsNextOfferIsTakenAtOnce() {
        offer(mapOf("a.txt" to "x".toByteArray()))
        app.call("answer", "id" to incoming().getString("id"), "accept" to true, "trust" to true)
        history(1)
        assertEquals(listOf(peer.me.id), app.state().list("trusted").map { it.getString("id") })
        // No answer call follows, so reaching history(2) shows the trusted peer's offer was taken
        // without a prompt.
        offer(mapOf("b.txt" to "y".toByteArray()), text = false)
        history(2)
        // Untrusted again, it is asked about once more.
        app.call("untrust", "id" to peer.me.id)
        assertEquals(0, app.state().list("trusted").size)
        offer(mapOf("c.txt" to "z".toByteArray()))
        incoming()
    }

    @Test fun acceptAllTakesOffersWithoutAskingAndTextBecomesAMessage() {
        app.call("set", "key" to "acceptAll", "value" to true)
        offer(mapOf("Текст.txt" to "привет".toByteArray()), text = true)
        val entry = history(1)[0]
        // With text=true, the body becomes the entry's text and no file is saved.
        assertEquals("привет", entry.getString("text"))
        assertEquals(0, entry.getJSONArray("saved").length())
    }

    @Test fun cancelledIncomingTransferIsFiledAndItsSenderFails() {
        app.call("set", "key" to "acceptAll", "value" to true)
        app.until { app.engine.port != 0 }
        val release = CountDownLatch(1)
        // The file's second MiB only comes once released.
        val slow = object : InputStream() {
            // Serves 1 MiB at full speed. After that, each read with left at 0 waits on release
            // for up to 20 s and then returns 1 byte. For example, a read of 4096 with left at
            // 1048576 returns 4096 and leaves 1044480.
            var left = 1 shl 20
            override fun read() = throw UnsupportedOperationException()
            override fun read(b: ByteArray, off: Int, len: Int): Int {
                if (left == 0) release.await(20, TimeUnit.SECONDS)
                return len.coerceAtMost(maxOf(left, 1)).also { left = maxOf(0, left - it) }
            }
        }
        val failed = LinkedBlockingQueue<Throwable>()
        thread {
            runCatching {
                // The file claims 4 MiB, more than the stream gives at once, and its opener
                // ignores the offset. retries = 0 makes the first failure end send, so the failure
                // reaches failed.
                Transfer.send(listOf(OutFile("big.bin", 4L shl 20, 0) { slow }), false, peer.me, null,
                    { TcpStream.connect("127.0.0.1", app.engine.port) }, CancelFlag(), { _, _ -> }, { _, _, _ -> }, retries = 0)
            }.exceptionOrNull()?.let(failed::add)
        }
        // The cancel waits until some bytes have arrived, so the job is already in flight.
        app.until { app.state().list("transfers").firstOrNull()?.optLong("done", 0)?.let { it > 0 } == true }
        app.call("cancel", "id" to app.state().list("transfers")[0].getString("id"))
        assertEquals("cancelled", history(1)[0].getString("status"))
        // release lets the stalled stream go on, so the sender thread reaches the closed
        // connection and fails instead of staying blocked.
        release.countDown()
        assertTrue(failed.poll(10, TimeUnit.SECONDS) != null)
    }

    /** The first connection breaks after 1.5 MiB; the sender comes back and the job goes on from there. */
    @Test fun brokenConnectionResumesIntoTheSameJob() {
        app.call("set", "key" to "acceptAll", "value" to true)
        app.until { app.engine.port != 0 }
        // 5 MiB with a repeating 0..6 pattern, so a wrong resume offset shows up in the byte
        // comparison.
        val body = ByteArray(5 shl 20) { (it % 7).toByte() }
        var connections = 0
        thread {
            // The opener skips to the offset it is given, so the second connection sends from
            // where the first stopped rather than from byte 0.
            Transfer.send(listOf(OutFile("big.bin", body.size.toLong(), 0) { body.inputStream().apply { skip(it) } }), false,
                peer.me, null, {
                    val tcp = TcpStream.connect("127.0.0.1", app.engine.port)
                    // Only the first connection is wrapped by breaking(); later ones are plain.
                    // connections counts every attempt.
                    if (++connections > 1) tcp else breaking(tcp)
                }, CancelFlag(), { _, _ -> }, { _, _, _ -> })
        }
        val entry = history(1)[0]
        assertEquals("done", entry.getString("status"))
        // There was exactly one reconnection, and the single history entry shows the transfer
        // resumed into the same job.
        assertEquals(2, connections)
        assertEquals(body.toList(), File(entry.getJSONArray("saved").getString(0)).readBytes().toList())
    }
}
