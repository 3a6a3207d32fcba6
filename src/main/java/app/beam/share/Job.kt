/*
 * Tracks one transfer's progress and state. move records the bytes done and, at most every 0.4
 * seconds, blends the latest rate into a smoothed speed. restart clears that measurement. snapshot
 * turns the job into JSON, including its saved locations and any message. The id is a random UUID
 * made at construction.
 */
package app.beam.share

import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

/**
 * A transfer of one batch between two peers, either outgoing or incoming.
 */
class Job(
    val incoming: Boolean,
    val peer: String,
    var title: String,
    val count: Int,
    val total: Long,
    /** The kind of link the transfer runs over, such as wifi or cable. */
    val link: String,
) {
    val id: String = UUID.randomUUID().toString()
    var done: Long = 0
    var status: String = "waiting"
    var error: String = ""
    var code: String = ""
    var saved: List<Saved> = emptyList()
    var message: String? = null
    var speed: Double = 0.0
    var batch: String = ""
    val flag: CancelFlag = CancelFlag()
    var flagNow: CancelFlag? = null
    private var markTime: Long = 0
    private var markDone: Long = 0

    /** Records progress and updates the smoothed speed, at most every 0.4 seconds. */
    fun move(to: Long) {
        done = to
        val now = System.currentTimeMillis()
        // The first call after creation or restart has no earlier mark to measure against, so it
        // only sets the mark.
        if (markTime == 0L) {
            markTime = now; markDone = to; return
        }
        // Example: markDone is 1000 and to is 5000, 0.5 seconds later, which gives an instant rate
        // of 8000 bytes per second; with a previous speed of 10000, the new speed is
        // 8000*0.4+10000*0.6 = 9200.
        val dt = (now - markTime) / 1000.0
        if (dt < 0.4) return
        // The difference is clamped at zero so that progress moving below the last mark never
        // produces a negative speed.
        val instant = maxOf(0L, to - markDone) / dt
        speed = if (speed != 0.0) instant * 0.4 + speed * 0.6 else instant
        markTime = now; markDone = to
    }

    /** Forgets the clock and the speed, so the next move starts a fresh measurement. */
    fun restart() {
        markTime = 0; speed = 0.0
    }

    /** A JSON record of this job. */
    fun snapshot(): JSONObject {
        val json = JSONObject().put("id", id).put("dir", if (incoming) "in" else "out").put("peer", peer)
            .put("title", title).put("count", count).put("total", total).put("done", done).put("speed", speed)
            .put("status", status).put("error", error).put("code", code).put("link", link).put("date", System.currentTimeMillis())
        // The "text" key appears only when message is non-null; "date" is the time of the
        // snapshot, not the time the job was created.
        return json.put("saved", JSONArray(saved.map { it.location })).apply { message?.let { put("text", it) } }
    }
}
