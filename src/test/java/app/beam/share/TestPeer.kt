/*
 * Another device in the tests: this project's own Transfer and Channel code on 127.0.0.1. It
 * receives into a folder of its own, announces itself on UDP 53530, and sends to a port.
 */
package app.beam.share

import java.io.ByteArrayInputStream
import java.io.Closeable
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.json.JSONObject

class TestPeer(name: String, port: Int = 0) : Closeable {
    val me = Identity.create(name, "linux")
    val folder: File = Files.createTempDirectory("peer").toFile()
    val received = LinkedBlockingQueue<Pair<Offer, List<Saved>>>()
    @Volatile var accept = true
    /** Offers as they are asked about; while gate is set, the answer waits for it. */
    val asked = LinkedBlockingQueue<Offer>()
    @Volatile var gate: CountDownLatch? = null
    val server = ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))

    val receiver = object : Receiver {
        override val identity get() = me
        override val partsFolder get() = File(folder, "parts")
        override fun alreadyAccepted(offer: Offer) = false
        override fun ask(offer: Offer): Boolean { asked.add(offer); gate?.await(20, TimeUnit.SECONDS); return accept }
        override fun started(offer: Offer, flag: CancelFlag) {}
        override fun commit(part: File, name: String, text: Boolean) = File(folder, name).also { part.renameTo(it) }.path
        override fun saved(batch: String, index: Int): Saved? = null
        override fun remember(batch: String, index: Int, file: Saved) {}
        override fun freeSpace() = Long.MAX_VALUE
    }

    init {
        thread(isDaemon = true) {
            while (!server.isClosed) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) {
                    runCatching { Transfer.receive(TcpStream(socket), receiver, CancelFlag()) { _, _, _ -> } }
                        .getOrNull()?.let(received::add)
                }
            }
        }
    }

    /** Tells the Engine on this machine about this peer, as discovery does. */
    fun announce() = DatagramSocket().use {
        val body = JSONObject().put("beam", 1).put("id", me.id).put("name", me.name).put("platform", me.platform)
            .put("port", server.localPort).toString().toByteArray()
        it.send(DatagramPacket(body, body.size, InetAddress.getByName("127.0.0.1"), 53530))
    }

    /** Sends the files to port on 127.0.0.1, as the app would; returns the code it saw. */
    fun send(port: Int, files: Map<String, ByteArray>, text: Boolean = false) =
        send(files, text) { TcpStream.connect("127.0.0.1", port) }

    fun send(stream: ByteStream, files: Map<String, ByteArray>) = send(files, false) { stream }

    private fun send(files: Map<String, ByteArray>, text: Boolean, connect: () -> ByteStream): String {
        var code = ""
        Transfer.send(files.map { (name, body) -> OutFile(name, body.size.toLong(), 0) { ByteArrayInputStream(body).apply { skip(it) } } },
            text, me, null, connect, CancelFlag(), { _, c -> if (c.isNotEmpty()) code = c }, { _, _, _ -> }, retries = 0)
        return code
    }

    override fun close() { server.close() }
}

/** A connection that breaks once more than 1.5 MiB have been written to it. */
fun breaking(tcp: ByteStream): ByteStream = object : ByteStream by tcp {
    var written = 0L
    override fun write(data: ByteArray, count: Int) {
        written += count
        if (written > (3 shl 20) / 2) { tcp.close(); throw BeamError("cut") }
        tcp.write(data, count)
    }
}
