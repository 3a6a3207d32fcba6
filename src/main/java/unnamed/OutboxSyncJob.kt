/*
 * Sends queued outbox items one at a time while holding AppHolder.runJob. Each item is marked
 * sending, queued as a message whose completion callback fills a deferred, and awaited. It is then
 * reported done or failed. Errors from these state requests are ignored, so reporting never stops
 * the loop.
 */
package unnamed

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class OutboxSyncJob(
  private val outbox: ArrayList<JSONObject>,
) {
  suspend fun run(scope: CoroutineScope) {
    val outboxLock = AppHolder.runJob
    outboxLock.withLock {
      for (jo in outbox) {
        val idValue = jo.getLong("id")
        runCatching { AppHolder.request("POST", "/api/outbox/state?id=$idValue&s=sending", null) }
        val finished = CompletableDeferred<Boolean>()
        val fileInfo = FileInfo(jo.optString("name"), jo.getString("path"), false, jo.optLong("size"), 0L, false, -1L)
        AppHolder.addMessage(fileInfo) { finished.complete(it) }
        val ok = finished.await()
        runCatching { AppHolder.request("POST", "/api/outbox/state?id=$idValue&s=" + (if (ok) "done" else "failed"), null) }
      }
    }
  }
}
