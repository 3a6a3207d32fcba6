package app.beam.share

import java.net.InetAddress

/** A local interface address with its broadcast address and prefix length. */
data class Net(
    val name: String,
    val address: InetAddress,
    val broadcast: InetAddress,
    val prefix: Int,
)
