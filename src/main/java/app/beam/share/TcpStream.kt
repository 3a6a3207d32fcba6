/*
 * Wraps a connected socket as a ByteStream with 64 KiB buffers each way. connect opens the socket
 * within a timeout, turning any failure into a BeamError, and the constructor sets keepalive and a
 * 30-second read timeout. Writes stay buffered until flush.
 */
package app.beam.share

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket

/// TCP transport. Keepalive stays on for the whole transfer.
class TcpStream(private val socket: Socket) : ByteStream {
    private val input = BufferedInputStream(socket.getInputStream(), 65536)
    private val output = BufferedOutputStream(socket.getOutputStream(), 65536)

    val remote: String = socket.inetAddress.hostAddress ?: ""

    // Transfer unit of 1 MiB.
    override val chunk: Int = 1048576

    init {
        socket.keepAlive = true
        timeout(30)
    }

    fun timeout(seconds: Int) {
        // The socket timeout is in milliseconds, so 30 becomes 30000 and bounds each blocking
        // read.
        socket.soTimeout = seconds * 1000
    }

    override fun read(into: ByteArray, count: Int) = input.readExactly(into, count)

    override fun write(data: ByteArray, count: Int) {
        output.write(data, 0, count)
    }

    override fun flush() {
        output.flush()
    }

    override fun close() {
        runCatching { socket.close() }
    }

    companion object {
        fun connect(host: String, port: Int, seconds: Int = 6): TcpStream {
            val socket = Socket()
            try {
                socket.connect(InetSocketAddress(host, port), seconds * 1000)
            } catch (e: Exception) {
                socket.close()
                throw BeamError("Устройство не отвечает")
            }
            return TcpStream(socket)
        }
    }
}

/** Reads exactly count bytes into the start of into, for TCP and Bluetooth alike. */
fun InputStream.readExactly(into: ByteArray, count: Int) {
    var read = 0
    while (read < count) {
        // Reads can return fewer bytes than asked, so the loop resumes at offset read until
        // count bytes arrive, and end of stream raises BeamError.
        val n = read(into, read, count - read)
        if (n < 0) throw BeamError("Связь прервалась")
        read += n
    }
}
