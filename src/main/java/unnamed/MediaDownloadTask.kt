/*
 * Downloads a URL into a new shared-storage MediaStore entry, retrying with byte-range resumes,
 * and reports progress through AppHolder. The entry is inserted pending, filled over one or more
 * HTTP attempts, then published by clearing IS_PENDING. On final failure it is deleted and an
 * error is posted. A watchdog coroutine runs beside each attempt and reads the lastActivity time
 * that the copy loop refreshes.
 */
package unnamed

import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.min

class MediaDownloadTask(
  private val mime: String,
  private val info: FileInfo,
  private val url: String,
  private val key: String,
  private val onDone: ((Boolean) -> Unit)?,
  private val openWhenDone: Boolean,
) {
  suspend fun run(scope: CoroutineScope) {
    val resolver = AppHolder.app.contentResolver
    var fileUri: Uri? = null
    val result = runCatching {
      // The MIME prefix picks the collection and folder for image/, video/ and audio/, and
      // anything else goes to Downloads.
      val root = when {
        mime.startsWith("image/") -> MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) to Environment.DIRECTORY_PICTURES
        mime.startsWith("video/") -> MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) to Environment.DIRECTORY_MOVIES
        mime.startsWith("audio/") -> MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) to Environment.DIRECTORY_MUSIC
        else -> MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) to Environment.DIRECTORY_DOWNLOADS
      }
      val collection = root.first
      val dirType = root.second
      // The entry stays pending (hidden) until the download has completed
      val values = ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, info.name)
        put(MediaStore.MediaColumns.MIME_TYPE, mime)
        // Files land in a Beam subfolder of the chosen standard directory, such as Pictures/Beam.
        put(MediaStore.MediaColumns.RELATIVE_PATH, "$dirType/Beam")
        put(MediaStore.MediaColumns.IS_PENDING, 1)
      }
      val uri = resolver.insert(collection, values) ?: throw IOException("Couldn't create the file on the phone")
      fileUri = uri
      var done = 0L
      // Starts from the caller's size and is replaced by the server's length on a fresh start.
      var total = info.size
      val started = System.nanoTime()
      var attempt = 0
      while (true) {
        var lastActivity = System.currentTimeMillis()
        val conn = URL("$url&dl=1").openConnection() as HttpURLConnection
        conn.connectTimeout = 15000
        conn.readTimeout = 30000
        // After a partial attempt, this asks only for the remaining bytes, for example
        // bytes=1048576- after 1 MiB.
        if (done > 0) conn.setRequestProperty("Range", "bytes=" + done + "-")
        // Watches the connection for stalls while this attempt runs
        val watchdog = AppHolder.scope.launch { watchStall({ lastActivity }, conn) }
        try {
          val code = conn.responseCode
          if (code >= 400) {
            val body = AppHolder.readErrorBody(conn)
            throw IOException(body)
          }
          // The server ignored the range request, so start over
          if (done > 0 && code != 206) { done = 0L }
          // Read only on a fresh start, because a 206 reply reports just the remaining length. A
          // missing or zero length falls back to info.size.
          if (done == 0L) total = conn.contentLengthLong.takeIf { it > 0 } ?: info.size
          conn.inputStream.use { stream ->
            val output = resolver.openOutputStream(fileUri!!, if (done > 0) "wa" else "wt")!!
            output.use { out ->
              val buf = ByteArray(256 * 1024)
              var lastPublish = 0L
              while (true) {
                val n = stream.read(buf)
                if (n < 0) break
                out.write(buf, 0, n)
                done += n.toLong()
                lastActivity = System.currentTimeMillis()
                val now = System.nanoTime()
                // Progress is published at most every 120 ms. Speed is the average since the first
                // attempt, so 5,000,000 bytes after 2 s gives 2,500,000 per second.
                if (now - lastPublish > 120_000_000L) {
                  val speed = (done / ((now - started) / 1e9)).toLong()
                  AppHolder.updateMessages(key) { it.copy(bytes = done, size = total, speed = speed) }
                  lastPublish = now
                }
              }
            }
          }
          // A short body counts as a failure, so the catch resumes from done.
          if (total > 0 && done < total) throw IOException("Connection ended early")
        } catch (t: Throwable) {
          try {
            attempt++
            if (attempt >= 8 || t is SecurityException) throw t
            AppHolder.updateMessages(key) { it.copy(bytes = done, retrying = true) }
            // Backoff doubles from 1 s (1, 2, 4, 8 s), and from attempt five the 16 s value is
            // capped to 10 s.
            val b = 1000L shl min(attempt - 1, 4)
            val w = min(b, 10_000L)
            delay(w)
            // The continue still runs the finally block, so the watchdog and connection close
            // before the next attempt.
            continue
          } finally {
            watchdog.cancel()
            conn.disconnect()
          }
        }
        watchdog.cancel()
        conn.disconnect()
        val ready = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
        resolver.update(fileUri!!, ready, null, null)
        AppHolder.updateMessages(key) { it.copy(bytes = total, size = total, uri = fileUri) }
        return@runCatching fileUri!!
      }
      @Suppress("UNREACHABLE_CODE")
      fileUri!!
    }
    result.onSuccess { uri ->
      onDone?.invoke(true)
      // A viewer that fails to launch is ignored, and the download still counts as successful.
      if (openWhenDone) {
        try {
          AppHolder.app.startActivity(
            Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime)
              .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
          )
        } catch (t: Throwable) {
        }
      }
    }
    result.onFailure { fail ->
      onDone?.invoke(false)
      // Removes the partial pending entry and ignores any error from the delete.
      fileUri?.let { runCatching { resolver.delete(it, null, null) } }
      AppHolder.updateMessages(key) { it.copy(failed = true) }
      AppHolder.state.update { it.copy(error = "Couldn't download ${info.name}: ${fail.message}") }
    }
  }
}
