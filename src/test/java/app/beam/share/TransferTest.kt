package app.beam.share

import java.io.ByteArrayInputStream
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

/** The protocol between two copies of the project's own code over loopback. */
class TransferTest {
    private val sender = Identity.create("A", "android")

    private fun file(name: String, body: ByteArray) =
        OutFile(name, body.size.toLong(), 7) { ByteArrayInputStream(body).apply { skip(it) } }

    @Test fun batchArrivesWithTheSameCodeOnBothSides() {
        TestPeer("B").use { peer ->
            val codes = LinkedBlockingQueue<String>()
            val big = ByteArray(3 shl 20) { (it % 251).toByte() }
            Transfer.send(listOf(file("a.bin", big), file("b.txt", "hello".toByteArray())), false, sender, peer.me.id,
                { TcpStream.connect("127.0.0.1", peer.server.localPort) }, CancelFlag(),
                { _, code -> if (code.isNotEmpty()) codes.add(code) }, { _, _, _ -> })
            val (offer, saved) = peer.received.poll(10, TimeUnit.SECONDS)!!
            assertEquals(codes.last(), offer.code)
            assertEquals(sender.id, offer.from.id)
            assertArrayEquals(big, File(saved[0].location).readBytes())
            assertEquals("hello", File(saved[1].location).readText())
        }
    }

    @Test fun declinedOfferEndsInRejected() {
        TestPeer("B").use { peer ->
            peer.accept = false
            try {
                peer.send(peer.server.localPort, mapOf("a.txt" to "x".toByteArray()))
                fail("sent")
            } catch (e: Rejected) {
            }
        }
    }

    @Test fun sendingToAnotherDeviceThanExpectedFails() {
        TestPeer("B").use { peer ->
            val e = runCatching {
                Transfer.send(listOf(file("a.txt", "x".toByteArray())), false, sender, "someone else",
                    { TcpStream.connect("127.0.0.1", peer.server.localPort) }, CancelFlag(), { _, _ -> }, { _, _, _ -> }, retries = 0)
            }.exceptionOrNull()
            assertEquals("Это уже другое устройство", e?.message)
        }
    }

    /** The first connection is cut after 1 MiB; the sender reconnects and the receiver resumes from the part file. */
    @Test fun brokenConnectionResumesFromThePartFile() {
        TestPeer("B").use { peer ->
            val body = ByteArray(5 shl 20) { (it % 13).toByte() }
            val starts = ArrayList<Long>()
            var connections = 0
            Transfer.send(listOf(file("big.bin", body)), false, sender, null, {
                val tcp = TcpStream.connect("127.0.0.1", peer.server.localPort)
                if (++connections > 1) tcp else breaking(tcp)
            }, CancelFlag(), { _, _ -> }, { done, _, _ -> if (starts.size < connections) starts.add(done) })
            val (_, saved) = peer.received.poll(10, TimeUnit.SECONDS)!!
            assertEquals(2, connections)
            assertTrue("resumed at ${starts[1]}", starts[1] > (1 shl 20))
            assertArrayEquals(body, File(saved[0].location).readBytes())
        }
    }

    @Test fun identityNotBackedByItsKeyIsRefused() {
        TestPeer("B").use { peer ->
            val impostor = Identity(generate().private, peer.me.publicKey, "B", "linux")
            ServerSocket(0).use { server ->
                thread { runCatching { Transfer.receive(TcpStream(server.accept()), object : Receiver by peer.receiver {
                    override val identity get() = impostor
                }, CancelFlag()) { _, _, _ -> } } }
                val e = runCatching { Transfer.identify(TcpStream.connect("127.0.0.1", server.localPort), sender) }.exceptionOrNull()
                assertEquals("Устройство не подтвердило себя", e?.message)
            }
        }
    }

    @Test fun frameAlteredOnTheWireFails() {
        ServerSocket(0).use { server ->
            val failure = LinkedBlockingQueue<Throwable>()
            thread {
                val tcp = TcpStream(server.accept())
                val tampered = object : ByteStream by tcp {
                    var seen = 0
                    override fun read(into: ByteArray, count: Int) {
                        tcp.read(into, count)
                        // The hello is 70 bytes; the first frame's length comes next, then its body.
                        seen += count
                        if (seen > 80) into[count - 1] = (into[count - 1].toInt() xor 1).toByte()
                    }
                }
                failure.add(runCatching { Transfer.receive(tampered, TestPeer("B").receiver, CancelFlag()) { _, _, _ -> } }
                    .exceptionOrNull() ?: AssertionError("accepted"))
            }
            runCatching { Transfer.identify(TcpStream.connect("127.0.0.1", server.localPort), sender) }
            assertTrue(failure.poll(10, TimeUnit.SECONDS) !is AssertionError)
        }
    }
}
