package app.beam.share

/** A peer whose identity was verified over the channel. */
data class Peer(val id: String, val name: String, val platform: String)
