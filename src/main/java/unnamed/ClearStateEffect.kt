package unnamed

class ClearStateEffect(
    private val stateRef: MutableStateRef,
    private val emitOnce: Boolean,
    private val onEmit: UpdateCallback?,
) {
    /** Sends the closing event for the stored value, if there is one, and then clears the stored value. */
    suspend fun invoke() {
        // An empty slot returns without sending any event.
        val valCurrent = stateRef.value as ProgressValue? ?: return
        val event: ProgressEvent =
            if (emitOnce) ProgressDone(valCurrent) else ProgressStart(valCurrent)
        onEmit?.let {
            it.update(event)
        }
        // Cleared only after the callback. If the callback throws, the value stays stored for a
        // later call.
        stateRef.value = null
    }
}
