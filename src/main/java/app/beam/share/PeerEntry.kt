package app.beam.share

import java.util.UUID
import java.util.concurrent.CountDownLatch

/** One sighting of a peer; seen is when, and the tick expires the peer by it. */
data class PeerEntry(
    val id: String,
    val name: String,
    val platform: String,
    val link: String,
    val host: String = "",
    val port: Int = 0,
    /** The Bluetooth address of a paired device. */
    val bluetooth: String = "",
    val seen: Long = System.currentTimeMillis(),
)

/** A selected file: the picked Uri's string and the file to send. */
class Picked(val key: String, val file: OutFile)

/** An offer waiting for the user's answer, which the page gives by id. */
class PendingOffer(val offer: Offer) {
    val id: String = UUID.randomUUID().toString()
    val answer = CountDownLatch(1)
    @Volatile var accepted = false
}
