package app.beam.share

import java.io.File

/** What Transfer.receive asks of its host. */
interface Receiver {
    val identity: Identity
    /** Where part files are written before they are committed. */
    val partsFolder: File
    /** The batch was accepted before, so a resuming sender is not asked again. */
    fun alreadyAccepted(offer: Offer): Boolean
    /** Asks the user; true accepts the offer. */
    fun ask(offer: Offer): Boolean
    fun started(offer: Offer, flag: CancelFlag)
    /** Moves a finished part file to its place and returns the final path. */
    fun commit(part: File, name: String, text: Boolean): String
    fun saved(batch: String, index: Int): Saved?
    fun remember(batch: String, index: Int, file: Saved)
    fun freeSpace(): Long
}

/** A received file: its name and where it was saved. */
data class Saved(val name: String, val location: String)

/** Progress of a transfer: bytes done of total, and the file being moved. */
fun interface Progress {
    fun report(done: Long, total: Long, name: String)
}
