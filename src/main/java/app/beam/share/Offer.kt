package app.beam.share

/** A batch offered by a peer. */
data class Offer(
    val from: Peer,
    val batch: String,
    val text: Boolean,
    val files: List<Incoming>,
    val code: String,
)
