/*
 * Lists local interface addresses and classifies a peer's address by the local subnet that holds
 * it. networks keeps only usable interfaces and their broadcast-capable addresses, and turns any
 * error into an empty list. linkName resolves the host, compares its leading prefix bits with each
 * interface address, and names the link from the name of the first interface that matches.
 */
package app.beam.share

import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Collections
import java.util.UUID

/** The service UUID. */
internal val SERVICE: UUID = UUID.fromString("8b1f6c2a-6f1e-4a53-9a2e-5b7d0c4e9a11")

/**
 * The local addresses worth announcing on: interfaces that are up, not loopback and not
 * tun, rmnet or dummy, and only addresses that have a broadcast address.
 */
fun networks(): List<Net> {
    return try {
        val all = Collections.list(NetworkInterface.getNetworkInterfaces()).filter {
            it.isUp && !it.isLoopback
                && !it.name.startsWith("tun") && !it.name.startsWith("rmnet") && !it.name.startsWith("dummy")
        }
        all.flatMap { ni ->
            ni.interfaceAddresses.mapNotNull { ia ->
                val bcast = ia.broadcast ?: return@mapNotNull null
                Net(ni.name, ia.address, bcast, ia.networkPrefixLength.toInt())
            }
        }
    } catch (_: Throwable) {
        emptyList()
    }
}

/**
 * The kind of link a peer's address is reached over: "cable" for 127.0.0.1, "wired" when the
 * first local interface whose subnet holds the address is eth, usb, rndis or ncm, and "wifi"
 * otherwise.
 */
fun linkName(host: String): String {
    if (host == "127.0.0.1") return "cable"
    // A host that cannot be resolved falls back to "wifi".
    val addr = try { InetAddress.getByName(host).address } catch (_: Throwable) { return "wifi" }
    for (net in networks()) {
        val a = net.address.address
        // An IPv4 address is never compared with an IPv6 one, because their byte arrays differ in
        // length.
        if (a.size != addr.size) continue
        val p = net.prefix
        var same = true
        for (i in 0 until p) {
            // Bit i lies in byte i/8 under the mask 128 shr (i%8); for a prefix of 24, bits 0 to
            // 23 are checked, and i=10 tests byte 1 with mask 0x20.
            if ((a[i / 8].toInt() xor addr[i / 8].toInt()) and (128 shr (i % 8)) != 0) {
                same = false
                break
            }
        }
        if (same) {
            return when {
                net.name.startsWith("eth") || net.name.startsWith("usb") ||
                    net.name.startsWith("rndis") || net.name.startsWith("ncm") -> "wired"
                else -> "wifi"
            }
        }
    }
    return "wifi"
}
