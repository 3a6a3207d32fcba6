/*
 * Uploads one content URI to the sync server in resumable PUT attempts, reporting progress,
 * completion or failure through ClipSyncManager messages and state. invoke wraps transfer and
 * turns its outcome either into a size event plus an optional thumbnail request, or into a
 * best-effort server cancel plus an error message. Each attempt in transfer reopens the file,
 * skips to the confirmed offset, streams the rest and checks the response, while a watchdog
 * launched for that attempt watches a shared last-activity timestamp. A negative total means
 * unknown length, which switches to chunked mode and disables retries.
 */
package unnamed

import android.content.ContentResolver
import android.net.Uri
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection

class ResumableUploadTask(
    private val totalHolder: LongSlot,
    private val queryParams: String,
    private val contentResolver: ContentResolver,
    private val fileUri: Uri,
    private val uploadKey: String,
    private val uploadTag: String,
    private val uploadItem: StateSlot,
) {
    suspend operator fun invoke() {
        val progressHolder = LongSlot()
        val startNanos = System.nanoTime()

        val result = runCatching {
            transfer(progressHolder, startNanos)
        }.onSuccess { bytesTransferred ->
            ClipSyncManager.updateMessages(uploadKey, SizeEvent(bytesTransferred, 3))
            val currentTag = ClipSyncManager.state.value.activeTag
            // The thumbnail is requested only if the finished upload's tag is still the active one
            // when the upload ends.
            if (currentTag == uploadTag) {
                ClipSyncManager.requestThumbnail(uploadTag)
            }
        }
        result.exceptionOrNull()?.let { error ->
            try { ClipSyncManager.request("POST", "/api/upload/cancel?$queryParams", null) } catch (_: Throwable) {}
            ClipSyncManager.updateMessages(uploadKey, SwitchFunction(2))
            ClipSyncManager.state.update { state ->
                state.copy(error = "Couldn't send ${uploadItem.value}: ${error.message}")
            }
        }
    }

    private suspend fun transfer(
        progressHolder: LongSlot,
        startNanos: Long
    ): Long {
        var retryCount = 0
        while (true) {
            // The first attempt uses the offset already in progressHolder; when the total is
            // known, later attempts use the server's count, falling back to the previous offset if
            // the request or its JSON fails.
            if (retryCount > 0 && totalHolder.value >= 0L) { // ask the server how much it already has
                progressHolder.value = runCatching {
                    val response =
                        ClipSyncManager.request("GET", "/api/upload/have?$queryParams", null)
                    JSONObject(response).optLong("have")
                }.getOrDefault(progressHolder.value)
            }

            val lastActivity = LongSlot()
            lastActivity.value = System.currentTimeMillis()
            val conn =
                ClipSyncManager.openConnection2("/api/upload?$queryParams&off=${progressHolder.value}&total=${totalHolder.value}", "PUT").apply {
                    doOutput = true
                    readTimeout = 60_000
                }
            if (totalHolder.value >= 0L) {
                // Declares only the remainder as the body length: with a total of 1000 and 400
                // bytes already stored, the body is declared as 600 bytes.
                conn.setFixedLengthStreamingMode(totalHolder.value - progressHolder.value)
            } else {
                conn.setChunkedStreamingMode(1 shl 18)
            }
            val watchdog = ClipSyncManager.scope.launch(
                block = ConnectionWatchdog(TimestampSource(lastActivity, 1), conn, null, 12)
            )
            try {
                try {
                    val sentHolder = LongSlot()
                    sentHolder.value = progressHolder.value
                    contentResolver.openInputStream(fileUri)!!.use { fileInput ->
                        var remaining = progressHolder.value
                        while (remaining > 0L) {
                            val skipped = fileInput.skip(remaining)
                            // skip may return 0 before the end of the file, so one byte is read to
                            // tell a stall from an early end; a file shorter than the offset fails
                            // the attempt.
                            if (skipped <= 0L) {
                                if (fileInput.read() < 0) {
                                    throw IOException("File got shorter")
                                }
                                remaining -= 1L
                                continue
                            }
                            remaining -= skipped
                        }
                        conn.outputStream.use { out ->
                            val buf = ByteArray(1 shl 18)
                            var lastNanos = 0L
                            val attemptNanos = System.nanoTime()
                            var read: Int
                            while (fileInput.read(buf).also { read = it } >= 0) {
                                out.write(buf, 0, read)
                                sentHolder.value += read
                                lastActivity.value = System.currentTimeMillis()
                                val currentNanos = System.nanoTime()
                                // Reports at most about every 120 ms. Speed divides this attempt's
                                // bytes by the time since this attempt began.
                                if (currentNanos - lastNanos > 120_000_000) { // ~8/sec
                                    // For example, 5,000,000 bytes sent during 2 s of this attempt
                                    // gives 2,500,000 bytes per second.
                                    val speed = (sentHolder.value - progressHolder.value) / ((currentNanos - attemptNanos) / 1e9)
                                    ClipSyncManager.updateMessages(uploadKey, ProgressUpdate(2, speed.toLong(), sentHolder))
                                    lastNanos = currentNanos
                                }
                            }
                        }
                    }

                    val code = conn.responseCode
                    if (code == HttpURLConnection.HTTP_CONFLICT) {
                        progressHolder.value = runCatching {
                            // The conflict body gives the server's count, which becomes the next
                            // offset unless the retry query replaces it; the resync exception is
                            // then caught just below like any other failure.
                            JSONObject(ClipSyncManager.readErrorBody(conn)).optLong("have")
                        }.getOrDefault(0L)
                        throw IOException("resync")
                    }
                    if (code >= 400) throw IOException(ClipSyncManager.readErrorBody(conn))

                    progressHolder.value = sentHolder.value
                } catch (error: Throwable) {
                    // Uploads of unknown length cannot resume, so they fail at once; otherwise at
                    // most eight attempts run, and a SecurityException is never retried.
                    if (totalHolder.value < 0L || retryCount + 1 >= 8
                        || error is SecurityException
                    ) throw error
                    ClipSyncManager.updateMessages(uploadKey, SwitchFunction(1))
                    // Waits 1, 2, 4 and 8 s before the first four retries, then 10 s for every
                    // later one, because 16 s and beyond exceed the cap.
                    val backoff = 1000L shl minOf(retryCount, 4)
                    delay(minOf(backoff, 10_000L))
                    retryCount++
                    continue
                }
                return progressHolder.value
            } finally {
                // This runs on return, on a thrown error and on continue alike, so every attempt
                // stops its watchdog and closes its connection before the next one opens.
                watchdog.cancel()
                conn.disconnect()
            }
        }
    }
}
