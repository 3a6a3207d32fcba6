/*
 * Holds a device keypair and signs data with its private key; the id comes from the public key
 * bytes by hashing and truncating. create builds a fresh identity. export writes the private key's
 * encoding and the public key as two Base64 parts joined by a dot. restore splits that string and
 * rebuilds the private key from its PKCS#8 bytes through an EC KeyFactory. Name and platform are
 * not in the exported string and must be supplied again on restore.
 */
package app.beam.share

import java.security.KeyFactory
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64

/**
 * An ECDSA keypair. The public key is this device's identity, and its SHA-256 prefix is
 * the device's id.
 */
class Identity(private val key: PrivateKey, val publicKey: ByteArray, var name: String, val platform: String) {
    /** Fingerprint of the public key, the device's identity. */
    val id: String = idOf(publicKey)

    /** ECDSA-with-SHA256 signature over the given data. */
    fun sign(data: ByteArray): ByteArray =
        Signature.getInstance("SHA256withECDSA").apply { initSign(key); update(data) }.sign()

    /** Exports the private key's encoding and the public key, each in Base64, joined by a dot. */
    fun export(): String {
        val e = Base64.getEncoder()
        return e.encodeToString(key.encoded) + "." + e.encodeToString(publicKey)
    }

    companion object {
        /** The fingerprint of a public key: SHA-256, first eight bytes, hex. */
        fun idOf(publicKey: ByteArray): String = toHex(sha256(publicKey).copyOf(8))

        fun create(name: String, platform: String): Identity {
            val kp = generate()
            return Identity(kp.private, point(kp.public), name, platform)
        }

        /** Reinstates an exported identity under the given name and platform. */
        fun restore(stored: String, name: String, platform: String): Identity {
            // Standard Base64 never contains a dot, so the split separates the two parts;
            // destructuring reads only the first two parts, and input with no dot throws.
            val (k, p) = stored.split('.')
            return Identity(
                KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(k))),
                Base64.getDecoder().decode(p),
                name,
                platform,
            )
        }
    }
}
