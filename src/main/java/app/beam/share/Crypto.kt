/*
 * Derives AES keys from a password and login, then seals or opens stored records with them. key
 * computes the first PBKDF2 block by hand. authKey and accountKey feed it differently prefixed
 * salts and iteration counts, so one password yields unrelated values for each purpose. seal and
 * open need the same key and aad.
 */
package app.beam.share

import java.text.Normalizer

import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

// AES-256-GCM хранилища. Формат: "v1." + base64(nonce12 + ciphertext + tag16).
object Crypto {

    const val ITERATIONS = 600_000

    fun random(n: Int) = ByteArray(n).also { random.nextBytes(it) }

    // PBKDF2-HMAC-SHA256, один 32-байтовый блок, считается вручную.
    fun key(password: String, salt: ByteArray, iterations: Int): SecretKeySpec {
        // The NFKC-normalized UTF-8 password is the HMAC key. Salt plus big-endian block index 1
        // gives U1, and each later U is the HMAC of the previous one, all XORed into out. An
        // iterations value of 1 or less returns U1 alone.
        val mac = Mac.getInstance("HmacSHA256")
        val pwd = Normalizer.normalize(password, Normalizer.Form.NFKC)
            .toByteArray(Charsets.UTF_8)
        mac.init(SecretKeySpec(pwd, "HmacSHA256"))
        mac.update(salt)
        mac.update(byteArrayOf(0, 0, 0, 1))
        var u = mac.doFinal()
        val out = u.copyOf()
        repeat(iterations - 1) {
            u = mac.doFinal(u)
            for (i in out.indices) out[i] = (out[i].toInt() xor u[i].toInt()).toByte()
        }
        return SecretKeySpec(out, "AES")
    }

    /**
     * Returns 64 hex characters; the login is lowercased, so logins differing only in case get the
     * same keys.
     */
    fun authKey(login: String, password: String): String =
        toHex(key(password, "hub-auth|${login.lowercase()}".toByteArray(), 200_000).encoded)

    fun accountKey(login: String, password: String): SecretKeySpec =
        key(password, "hub-enc|${login.lowercase()}".toByteArray(), ITERATIONS)

    fun seal(plain: ByteArray, key: SecretKeySpec, aad: String): String {
        val iv = random(12)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
        cipher.updateAAD(aad.toByteArray())
        return "v1." + b64(iv + cipher.doFinal(plain))
    }

    fun open(blob: String, key: SecretKeySpec, aad: String): ByteArray {
        if (!blob.startsWith("v1.")) throw VaultError("Повреждённая запись")
        val raw = unb64(blob.substring(3))
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The first 12 bytes are the nonce; doFinal throws if the tag, key or aad differ from what
        // seal used.
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, raw, 0, 12))
        cipher.updateAAD(aad.toByteArray())
        return cipher.doFinal(raw, 12, raw.size - 12)
    }
}
