/*
 * Implements a file-sharing protocol over a ByteStream wrapped in a Channel, which is built with
 * true on the connecting side and false on the answering side. A greeting is WHO answered by ME. A
 * transfer goes OFFER, then ACCEPT with per-file resume offsets or REJECT, then DATA frames tagged
 * with a 4-byte file index, END for each file, DONE, and ACK. The sender reconnects and resends
 * the same batch after a failure. The receiver resumes from part files whose names come from
 * partName, so a repeated offer continues where it stopped.
 */
package app.beam.share

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

/** Протокол передачи: представление, отправка и приём файлов. */
object Transfer {

  /** Представиться по готовому каналу и узнать собеседника. */
  fun identify(s: ByteStream, me: Identity): Peer {
    try {
      val channel = Channel(s, true)
      channel.json(Frame.WHO, JSONObject().put("from", channel.from(me))) // приветствие
      val reply = channel.receive()
      if (reply.type != Frame.ME) throw BeamError("Неожиданный ответ")
      return channel.verify(reply.json().optJSONObject("from"))
    } finally {
      // The stream is closed on success too, so identify only exchanges identities and never
      // leaves a channel open.
      s.close()
    }
  }

  /** Отправляет файлы; при обрыве переподключается через connect() не больше retries раз подряд. */
  @Suppress("LongParameterList")
  fun send(
    files: List<OutFile>,
    text: Boolean,
    me: Identity,
    expect: String?,
    connect: () -> ByteStream,
    flag: CancelFlag,
    status: (waiting: Boolean, code: String) -> Unit,
    progress: Progress,
    retries: Int = 6,
  ) {
    // The batch id is made once, outside the retry loop, so every reconnect offers the same batch
    // and the receiver's alreadyAccepted and saved lookups can match it.
    val batch = UUID.randomUUID().toString()
    val total = files.sumOf { it.size }
    var fails = 0
    var savedAt = 0L
    var sent = 0L
    val buf = ByteArray(1 shl 20)

    while (true) {
      var stream: ByteStream? = null
      try {
        if (flag.cancelled) throw BeamError("")
        val s = connect()
        stream = s
        flag.use(s)

        val channel = Channel(s, true)
        // The first argument is true while waiting for the peer's answer; it becomes false once
        // the offer is accepted.
        status(true, channel.code)

        val offer =
          JSONObject()
            .put("from", channel.from(me))
            .put("batch", batch)
            .put("text", text)
            .put(
              "files",
              JSONArray().also { arr ->
                files.forEach {
                  arr.put(JSONObject().put("name", it.name).put("size", it.size).put("mtime", it.mtime))
                }
              },
            )
        channel.json(Frame.OFFER, offer) // предложение

        val reply = channel.receive()
        if (reply.type == Frame.REJECT) throw Rejected()
        if (reply.type != Frame.ACCEPT) throw BeamError("Неожиданный ответ")
        val r = reply.json()

        val peer = channel.verify(r.optJSONObject("from"))
        if (expect != null && peer.id != expect) {
          throw BeamError("Это уже другое устройство")
        }

        status(false, channel.code)

        val offsets = r.optJSONArray("offsets") ?: JSONArray()
        // The counter restarts on each attempt and is rebuilt from the receiver's offsets, so
        // bytes resent after a reconnect are not counted twice.
        sent = 0
        files.forEachIndexed { i, f ->
          val offset = offsets.optLong(i, 0).coerceIn(0, f.size)
          sent += offset
          // 4-байтовый номер файла в начале каждого куска
          val index = ByteBuffer.allocate(4).putInt(i).array()
          var left = f.size - offset
          if (left > 0) {
            f.open(offset).use { input ->
              while (left > 0) {
                if (flag.cancelled) throw BeamError("")
                val want = minOf(s.chunk.toLong(), left).toInt()
                var n = 0
                // read may return fewer bytes than asked, so this loop fills exactly want bytes. A
                // result of -1 means the file ended before its declared size.
                while (n < want) {
                  val got = input.read(buf, n, want - n)
                  if (got < 0) throw BeamError("«${f.name}» изменился во время отправки")
                  n += got
                }
                channel.send(Frame.DATA, index, buf, n)
                left -= n
                sent += n
                // заметный прогресс — счётчик неудач сбрасываем
                if (sent > savedAt + (4 shl 20)) {
                  savedAt = sent
                  fails = 0
                }
                progress.report(sent, total, f.name)
              }
            }
          }
          // END is sent even when nothing was left to send; the receiver needs it to mark an
          // already complete or saved file as done.
          channel.send(Frame.END, index) // конец файла
        }

        channel.send(Frame.DONE) // всё отправлено
        if (channel.receive().type != Frame.ACK) throw BeamError("Получатель не подтвердил")

        s.close()
        return
      } catch (e: Rejected) {
        stream?.close()
        throw e
      } catch (e: Exception) {
        stream?.close()
        if (flag.cancelled) throw BeamError("")
        // With the default of 6 retries, the seventh failure without progress is rethrown.
        if (++fails > retries) throw e
        status(true, "")

        // The back-off is min(fails, 4) × 10 ticks of 100 ms, giving 1, 2, 3 and then 4 seconds.
        // Cancellation is checked on every tick.
        for (t in 0 until minOf(fails, 4) * 10) {
          if (flag.cancelled) break
          Thread.sleep(100)
        }
      }
    }
  }

  // --- получение ------------------------------------------------------------

  /** только имя — получатель сам решает, куда его класть. */
  fun safeName(raw: String): String {
    // Only the last component after either slash kind is kept, and leading dots are removed. For
    // example, "../a/.b.txt" becomes "b.txt".
    var name = raw.split('/', '\\').last().trimStart('.')
    val dot = name.lastIndexOf('.')
    var base = if (dot > 0) name.substring(0, dot) else name
    val ext = if (dot > 0) name.substring(dot) else ""
    // The base is cut one character at a time until base plus extension fits in 200 UTF-8 bytes.
    while (base.isNotEmpty() && (base + ext).toByteArray().size > 200) {
      base = base.dropLast(1)
    }
    // слишком длинное расширение отбрасываем
    name = (if (ext.toByteArray().size <= 100) base + ext else base).trim()
    return name.ifEmpty { "файл" }
  }

  /**
   * Имя временного файла: зависит от отправителя, имени, размера и времени изменения,
   * чтобы прерванный приём того же файла можно было продолжить.
   */
  fun partName(sender: String, f: Incoming): String {
    val key = "$sender|${f.name}|${f.size}|${f.mtime}"
    // Only the first 12 bytes of the SHA-256 digest go into the name, so the same sender and file
    // metadata always give the same part file.
    return ".beam-${toHex(sha256(key.toByteArray()).copyOf(12))}.part"
  }

  /**
   * Принимает предложение и сохраняет файлы. Возвращает null на приветствие и при отказе.
   * Файлы сначала пишутся в partsFolder, так что приём можно продолжить после обрыва.
   */
  @Suppress("MaxLineLength", "LongMethod", "CyclomaticComplexMethod", "LongParameterList")
  fun receive(stream: ByteStream, r: Receiver, flag: CancelFlag, progress: Progress): Pair<Offer, List<Saved>>? {
    var out: RandomAccessFile? = null
    try {
      flag.use(stream)
      val channel = Channel(stream, false)
      val first = channel.receive()
      val req = first.json()

      if (first.type == Frame.WHO) {
        // приветствие: только представляемся в ответ
        channel.verify(req.optJSONObject("from"))
        channel.json(Frame.ME, JSONObject().put("from", channel.from(r.identity)))
        return null
      }
      // A null files array also fails here, because null is not in 1..5000.
      if (first.type != Frame.OFFER || req.optString("batch").isEmpty() ||
        req.optJSONArray("files")?.length() !in 1..5000
      ) {
        throw BeamError("Неверное предложение")
      }

      val peer = channel.verify(req.optJSONObject("from"))
      val slots =
        (0 until req.getJSONArray("files").length()).map { i ->
          val f = req.getJSONArray("files").getJSONObject(i)
          Incoming(
            name = safeName(f.optString("name")),
            size = f.optLong("size").coerceIn(0, 1L shl 50), // размер от сети, не доверяем
            mtime = f.optLong("mtime"),
          )
        }
      val offer = Offer(peer, req.optString("batch"), req.optBoolean("text"), slots, channel.code)
      // A text offer must be exactly one file of at most 1 MiB.
      if (offer.text && (slots.size != 1 || slots[0].size > (1 shl 20))) {
        throw BeamError("Слишком большой текст")
      }

      // Уже принятое продолжаем молча, иначе спрашиваем.
      if (!r.alreadyAccepted(offer) && !r.ask(offer)) {
        channel.send(Frame.REJECT)
        return null
      }
      r.started(offer, flag)

      val parts = r.partsFolder
      parts.mkdirs()
      // Slots with equal sender, name, size and mtime would share one part name. Later duplicates
      // get ".1", ".2" and so on.
      val used = HashMap<String, Int>()
      val tmp = slots.map { slot ->
        val base = partName(peer.id, slot)
        val k = used.getOrDefault(base, 0)
        used[base] = k + 1
        File(parts, if (k == 0) base else "$base.$k")
      }

      // С какого места продолжать каждый файл.
      val offsets = slots.indices.map { i ->
        when {
          // A file already saved gets its full size as offset, so the sender sends only END for
          // it.
          r.saved(offer.batch, i) != null -> slots[i].size // уже сохранён раньше
          tmp[i].length() > slots[i].size -> 0L // больше заявленного — начинаем заново
          else -> tmp[i].length() // продолжаем с уже записанного
        }
      }
      val total = slots.sumOf { it.size }
      var have = offsets.sum()
      // Only the bytes still missing must fit. For example, a 100-byte total with 60 bytes already
      // present needs 40 bytes free.
      if (r.freeSpace() < total - have) {
        channel.send(Frame.REJECT)
        throw BeamError("Не хватает места")
      }

      channel.json(Frame.ACCEPT, JSONObject().put("from", channel.from(r.identity)).put("offsets", JSONArray(offsets)))

      val saved = ArrayList<Saved>()
      val done = HashSet<Int>()
      var written = 0L
      // -1 means no part file is open; out holds at most one file at a time.
      var current = -1
      fun abandon() {
        out?.close()
        out = null
      }

      while (true) {
        val msg = channel.receive()
        when (msg.type) {
          Frame.DONE -> {
            // DONE is accepted only after every slot has received its END.
            if (done.size != slots.size) throw BeamError("Получены не все файлы")
            channel.send(Frame.ACK)
            return offer to saved
          }
          Frame.DATA, Frame.END -> {
            val i = msg.index()
            if (i !in slots.indices || i in done) throw BeamError("Неверный номер файла")
            val already = r.saved(offer.batch, i)
            // For a slot saved in an earlier session, only END is allowed; the earlier Saved entry
            // is reused.
            if (already != null) {
              if (msg.type != Frame.END) throw BeamError("Файл уже получен")
              saved += already
              done.add(i)
              continue
            }
            // When switching files, the part file is truncated to the agreed offset, which drops
            // any bytes written past it before the reconnect.
            if (current != i) {
              abandon()
              val f = RandomAccessFile(tmp[i], "rw")
              f.setLength(offsets[i])
              f.seek(offsets[i])
              out = f
              current = i
              written = offsets[i]
            }
            if (msg.type == Frame.DATA) {
              // The payload length excludes the 4-byte file index at the start of the frame.
              val n = msg.length - 4
              written += n
              // The size check comes before the write, so a part file never grows past the
              // declared size.
              if (written > slots[i].size) throw BeamError("Файл больше заявленного")
              out!!.write(msg.data, msg.offset + 4, n)
              have += n
              progress.report(have, total, slots[i].name)
              continue
            }
            if (written != slots[i].size) throw BeamError("Файл получен не полностью")
            abandon()
            val name = slots[i].name
            // The part file is committed first and then remembered under the batch and index, so a
            // later resend of this batch finds the slot through saved.
            val finalPath = r.commit(tmp[i], slots[i].name, offer.text)
            val entry = Saved(name, finalPath)
            r.remember(offer.batch, i, entry)
            saved += entry
            done.add(i)
          }
          else -> throw BeamError("")
        }
      }
    } finally {
      // runCatching keeps an error while closing the file from replacing the exception already in
      // flight; the stream is closed in every case.
      runCatching { out?.close() }
      stream.close()
    }
  }
}
