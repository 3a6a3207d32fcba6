/*
 * Sets up an encrypted, authenticated, framed channel over a ByteStream, running the whole
 * handshake inside the constructor. Both sides swap a magic-prefixed public key, with the sender
 * writing first and the receiver reading first. Each side then derives two direction keys and a
 * four-digit code from the ECDH secret and the transcript of both keys. After construction, from
 * and verify exchange identities signed over that transcript. send and receive then move AES-GCM
 * frames whose nonces come from per-direction counters, so both ends must handle frames in exactly
 * the order they were sent.
 */
package app.beam.share

import java.nio.ByteBuffer
import java.security.Signature
import java.util.Base64

import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import org.json.JSONObject

class Channel(val stream: ByteStream, private val sender: Boolean) {

    val code: String

    /**
     * Frame counters used as GCM nonces; each send or receive uses up one, so the peer's matching
     * counter must advance in step.
     */
    private var sent = 0L
    private var received = 0L
    private val encrypt = Cipher.getInstance("AES/GCM/NoPadding")
    private val decrypt = Cipher.getInstance("AES/GCM/NoPadding")
    private val sendKey: SecretKeySpec
    private val receiveKey: SecretKeySpec
    /**
     * Sender's public key followed by the receiver's, so it is identical on both ends; it salts
     * every derived key and is what the identity proofs sign.
     */
    private val transcript: ByteArray

    init {
        val magic = "BEAM".toByteArray() + 1.toByte()
        val pair = generate()
        val public = point(pair.public)
        val peer: ByteArray
        if (sender) {
            writeHello(magic, public)                  // отправитель пишет первым
            peer = readHello(magic)
        } else {
            peer = readHello(magic)                    // получатель слушает
            writeHello(magic, public)
        }

        val ecdh = KeyAgreement.getInstance("ECDH")
        ecdh.init(pair.private)
        ecdh.doPhase(publicKey(peer), true)
        val shared = ecdh.generateSecret()

        // Порядок ключей зеркальный для двух сторон: у получателя tx из "r2s".
        transcript = if (sender) public + peer else peer + public
        val s2r = hkdf(shared, transcript, if (sender) "beam s2r" else "beam r2s")
        sendKey = SecretKeySpec(s2r, "AES")
        val r2s = hkdf(shared, transcript, if (sender) "beam r2s" else "beam s2r")
        receiveKey = SecretKeySpec(r2s, "AES")

        val digest = hkdf(shared, transcript, "beam code")
        // Reads the first two digest bytes as a big-endian number mod 10000: 0x12 0x34 gives 4660,
        // and 0x00 0x2A gives 42, printed as 0042. Both ends show the same code only if they
        // derived it from the same shared secret and transcript.
        val number = (((digest[0].toInt() and 0xFF) shl 8) or (digest[1].toInt() and 0xFF)) % 10000
        code = "%04d".format(number)
    }

    private fun readHello(magic: ByteArray): ByteArray {
        val head = ByteArray(5)
        stream.read(head, 5)
        if (!head.contentEquals(magic)) throw BeamError("На том конце не Beam")
        // After the magic check, the peer key is read as a fixed 65 bytes.
        return ByteArray(65).also { stream.read(it, it.size) }
    }

    private fun writeHello(magic: ByteArray, public: ByteArray) {
        val hello = magic + public
        stream.write(hello, hello.size); stream.flush()
    }

    /**
     * Role label plus transcript, so a signature made for one role or one session does not verify
     * for the other role or for another session.
     */
    private fun proof(bySender: Boolean): ByteArray =
        (if (bySender) "beam sender" else "beam receiver").toByteArray() + transcript

    // MARK: - Подпись личности

    fun from(me: Identity) = JSONObject()
        .put("id", me.id)
        .put("name", me.name)
        .put("platform", me.platform)
        .put("key", Base64.getEncoder().encodeToString(me.publicKey))
        .put("sig", Base64.getEncoder().encodeToString(me.sign(proof(sender))))

    /**
     * Verifies the peer's signature with the key the peer presents, over the peer role's proof,
     * and requires the id to equal Identity.idOf of that key. Missing fields, bad Base64, a failed
     * signature or an id mismatch all end in the same BeamError; the name is capped at 60
     * characters.
     */
    fun verify(from: JSONObject?): Peer {
        return runCatching {
            val key = Base64.getDecoder().decode(from!!.getString("key"))
            val sig = Signature.getInstance("SHA256withECDSA").apply {
                initVerify(publicKey(key)); update(proof(!sender))
            }
            val sigOk = sig.verify(Base64.getDecoder().decode(from.getString("sig")))
            if (sigOk && Identity.idOf(key) == from.getString("id")) Peer(
                id = from.getString("id"),
                name = from.optString("name", "Устройство").take(60),
                platform = from.optString("platform"),
            ) else null
        }.getOrNull() ?: throw BeamError("Устройство не подтвердило себя")
    }

    // MARK: - Кадры

    private fun nonce(n: Long) =
        GCMParameterSpec(128, ByteBuffer.allocate(12).putInt(0).putLong(n).array())

    // Переиспользуемые буферы — без выделения памяти на каждый чанк
    private var plain = ByteArray(0)
    private var out = ByteArray(0)

    /**
     * A frame is a 4-byte length, then the AES-GCM output of the type byte, head and first count
     * bytes of data, plus a 16-byte tag. With the defaults only head is sent: a 10-byte head gives
     * plainSize 11, length 27 and 31 bytes written.
     */
    fun send(type: Int, head: ByteArray = ByteArray(0), data: ByteArray = head, count: Int = 0) {
        val plainSize = 1 + head.size + count
        // plain and out grow together and never shrink, so out fits the frame whenever plain does.
        if (plain.size < plainSize) {
            plain = ByteArray(plainSize)
            out = ByteArray(4 + plainSize + 16)
        }
        plain[0] = type.toByte()
        head.copyInto(plain, 1)
        data.copyInto(plain, 1 + head.size, 0, count)
        encrypt.init(Cipher.ENCRYPT_MODE, sendKey, nonce(sent++))
        ByteBuffer.wrap(out).putInt(plainSize + 16)
        encrypt.doFinal(plain, 0, plainSize, out, 4)
        stream.write(out, plainSize + 20)
        if (type != Frame.DATA) stream.flush()   // чанки пишем пачкой, без flush
    }

    fun json(type: Int, value: JSONObject) =
        send(type, value.toString().toByteArray())

    fun receive(): Incoming {
        val lb = ByteArray(4)
        stream.read(lb, 4)
        val length = ByteBuffer.wrap(lb).int
        // 17 is the smallest valid length: one type byte plus the 16-byte tag.
        if (length < 17 || length > 1048576 + 64) throw BeamError("Повреждённые данные")
        if (body.size < length) body = ByteArray(length)
        stream.read(body, length)
        // A lost, reordered or altered frame makes doFinal throw, because the nonce or tag no
        // longer matches.
        decrypt.init(Cipher.DECRYPT_MODE, receiveKey, nonce(received++))
        val data = decrypt.doFinal(body, 0, length)
        return Incoming(data[0].toInt(), data, 1, data.size - 1)
    }

    private var body = ByteArray(0)

    /**
     * View of the payload after the type byte; for frames from receive, data is the freshly
     * decrypted array and offset is 1.
     */
    class Incoming(val type: Int, val data: ByteArray, val offset: Int, val length: Int) {
        fun json() = JSONObject(String(data, offset, length))
        fun index(): Int {
            if (length < 4) throw BeamError("Повреждённые данные")
            // Reads the first four payload bytes as a big-endian Int.
            return ByteBuffer.wrap(data, offset, 4).int
        }
    }
}
