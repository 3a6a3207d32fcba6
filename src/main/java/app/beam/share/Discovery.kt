/*
 * Runs UDP peer discovery on one fixed port: start binds a broadcast socket, a listener thread
 * passes each packet whose JSON has beam equal to 1 to heard along with the sender address, and an
 * announcer thread sends the current announcement every 1.5 seconds. Both threads loop only while
 * socket still holds the socket they started with, so stop ends them by clearing and closing it.
 */
package app.beam.share

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.concurrent.thread
import org.json.JSONObject

/// Обнаружение соседей по UDP-широковещанию: слушает анонсы и сам анонсирует себя.
class Discovery(private val announcement: () -> JSONObject?,
                private val heard: (JSONObject, String) -> Unit) {
    @Volatile private var socket: DatagramSocket? = null

    fun start() {
        // A second start while running does nothing; if the bind fails, socket stays null and no
        // threads start.
        if (socket != null) return
        val s = runCatching {
            DatagramSocket(null).apply { reuseAddress = true; broadcast = true
                bind(InetSocketAddress(53530)) }
        }.getOrNull() ?: return
        socket = s
        thread(name = "beam-listen") {
            val buf = ByteArray(2048)
            while (socket === s) {
                // Failures such as a closed socket after stop or a malformed JSON packet are
                // swallowed, and the loop then rechecks socket.
                runCatching {
                    val p = DatagramPacket(buf, buf.size)
                    s.receive(p)
                    val json = JSONObject(String(p.data, 0, p.length))
                    if (json.optInt("beam") == 1) {
                        val sender = p.address.hostAddress ?: ""
                        heard(json, sender)
                    }
                }
            }
        }
        thread(name = "beam-announce") {
            while (socket === s) { announce(); Thread.sleep(1500) }
        }
    }

    fun announce(to: String? = null) {
        val s = socket ?: return
        // A null announcement skips this round without sending anything.
        val body = announcement()?.toString()?.toByteArray() ?: return
        // With no target given, the packet goes to each network's broadcast address plus the
        // global broadcast address.
        val targets = if (to != null) listOf(InetAddress.getByName(to))
            else networks().map { it.broadcast } + listOf(InetAddress.getByName("255.255.255.255"))
        for (target in targets)
            runCatching { s.send(DatagramPacket(body, body.size, target, 53530)) }
    }

    fun stop() { val s = socket; socket = null; s?.close() }
}
