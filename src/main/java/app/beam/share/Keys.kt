/*
 * Key helpers for the channel and identities: EC P-256 key pairs, their public keys as 65-byte
 * uncompressed points and back, HKDF-SHA256 and SHA-256.
 */
package app.beam.share

import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PublicKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

private fun generator() = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1"), random) }

fun generate(): KeyPair = generator().generateKeyPair()

/** 0x04, then X and Y as 32 bytes each. */
fun point(key: PublicKey): ByteArray {
    val w = (key as ECPublicKey).w
    return byteArrayOf(4) + fixed(w.affineX) + fixed(w.affineY)
}

private fun fixed(n: BigInteger): ByteArray {
    val raw = n.toByteArray()
    return if (raw.size >= 32) raw.copyOfRange(raw.size - 32, raw.size) else ByteArray(32 - raw.size) + raw
}

private val curve: ECParameterSpec by lazy {
    AlgorithmParameters.getInstance("EC").apply { init(ECGenParameterSpec("secp256r1")) }.getParameterSpec(ECParameterSpec::class.java)
}

/** The public key of a 65-byte uncompressed point; anything else is refused. */
fun publicKey(bytes: ByteArray): PublicKey {
    if (bytes.size != 65 || bytes[0].toInt() != 4) throw BeamError("Неверный ключ")
    val w = ECPoint(BigInteger(1, bytes.copyOfRange(1, 33)), BigInteger(1, bytes.copyOfRange(33, 65)))
    return KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(w, curve))
}

/** HKDF-SHA256 with one output block: 32 bytes. */
fun hkdf(secret: ByteArray, salt: ByteArray, info: String): ByteArray {
    val extract = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(salt, "HmacSHA256")) }.doFinal(secret)
    return Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(extract, "HmacSHA256")) }
        .doFinal(info.toByteArray() + 1.toByte())
}

fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)
