/*
 * Shared helpers: one SecureRandom instance plus Base64 and lowercase hex conversions for the
 * crypto code.
 */
package app.beam.share

import java.security.SecureRandom
import java.util.Base64

internal val random = SecureRandom()

internal fun b64(data: ByteArray): String = Base64.getEncoder().encodeToString(data)

internal fun unb64(text: String): ByteArray = Base64.getDecoder().decode(text)

internal fun toHex(data: ByteArray): String = data.joinToString("") { "%02x".format(it) }
