package app.beam.share

/** Cancels one transfer: closing the stream in use ends a blocked read or write at once. */
class CancelFlag {
    @Volatile var cancelled = false
        private set
    @Volatile private var stream: ByteStream? = null

    fun cancel() {
        cancelled = true
        stream?.close()
    }

    /** The stream that cancel() closes; one used after cancelling is closed right away. */
    fun use(stream: ByteStream) {
        this.stream = stream
        if (cancelled) stream.close()
    }
}
