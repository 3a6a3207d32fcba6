package app.beam.share

/** A file offered by a peer: its name, size and modification time. */
data class Incoming(
    val name: String,
    val size: Long,
    val mtime: Long,
)
