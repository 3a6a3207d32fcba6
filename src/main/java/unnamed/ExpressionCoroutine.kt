/*
 * Implements one FlowCollector whose emit behaviour is chosen by the kind byte, with state and
 * secondary cast to different types in each branch. The branches handle service events that update
 * notifications, a distinct-until-changed filter, a first-match capture, an offset-shifting relay
 * of progress events, and a packed-vector receiver that either snaps a holder or launches a
 * RetryTask. The secondary constructor always builds kind 1, which keeps the last value in the
 * given slot and forwards to the given collector. Every cast is unchecked, so a mismatched kind
 * and argument pair fails with ClassCastException on the first emit.
 */
package unnamed

import android.app.NotificationManager
import app.beam.share.BeamService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

class ExpressionCoroutine(
    val state: Any?,
    val secondary: Any?,
    val kind: Byte,
) : FlowCollector<Any?> {
    // The first argument is not used.
    constructor(
        victim: CoroutineContextHolder,
        stateRef: StateSlot,
        value: FlowCollector<Any?>,
    ) : this(stateRef, value, 1)

    override suspend fun emit(value: Any?) {
        when (kind.toInt()) {
            // service state updates
            0 -> {
                @Suppress("UNCHECKED_CAST")
                val aircraft = value as ServiceEvent
                @Suppress("UNCHECKED_CAST")
                val self = state as BeamService
                // Only an event with flag false and code 0 recreates the channels; every other
                // event reposts notification id 1, so each update replaces the same notification.
                if (!aircraft.flag && aircraft.code == 0) {
                    val ctx = self.applicationContext
                    NotificationChannels.createChannels(ctx)
                } else {
                    val notifMgr = secondary as NotificationManager
                    notifMgr.notify(1, self.buildNotification(aircraft))
                }
            }

            // distinctUntilChanged
            1 -> {
                @Suppress("UNCHECKED_CAST")
                val self = state as StateSlot
                val old: Any? = self.value
                // The UNSET check lets the first value through even if it would compare equal to
                // the marker; after that, a value is stored and forwarded only when it differs
                // from the stored one.
                if (old === UndefinedMarker.UNSET || old != value) {
                    self.value = value
                    @Suppress("UNCHECKED_CAST")
                    (secondary as FlowCollector<Any?>).emit(value)
                }
            }

            // stores the first matching value and aborts the collection
            2 -> {
                @Suppress("UNCHECKED_CAST")
                val pred = state as suspend (Any?) -> Boolean
                if (pred(value)) {
                    @Suppress("UNCHECKED_CAST")
                    val target = secondary as StateSlot
                    target.value = value
                    // Throwing here is what stops the upstream flow after the first match, and the
                    // matched value is already in target for the caller to read.
                    throw ResumeException(this)
                }
            }

            // forwards events, shifting new values by the current offset
            3 -> {
                @Suppress("UNCHECKED_CAST")
                val self = secondary as ChannelHolder
                val pending = self.pendingValues

                @Suppress("UNCHECKED_CAST")
                val out = state as FlowCollector<Any?>
                var content = value as ProgressEvent
                if (content is ProgressValue) {
                    val correction = self.offsetSource.current() as PackedVector
                    val corrected = ProgressValue(
                        PackedVector.plus(content.position, correction.packed)
                    )
                    // The map is keyed by the original value, so the later start or done event
                    // that carries that original as its source can be rewritten to the same
                    // shifted value. remove drops the entry, so each mapping is used once, and
                    // events whose source was never recorded pass through unchanged.
                    pending.put(content, corrected)
                    content = corrected
                } else if (content is ProgressStart) {
                    val unwrap = content.source
                    val corrected = pending.remove(unwrap) as ProgressValue?
                    if (corrected !== null) {
                        content = ProgressStart(corrected)
                    }
                } else if (content is ProgressDone) {
                    val unwrap = content.source
                    val corrected = pending.remove(unwrap) as ProgressValue?
                    if (corrected !== null) {
                        content = ProgressDone(corrected)
                    }
                }
                out.emit(content)
            }

            else -> {
                val mixC1 = value as PackedVector
                val incomingState = mixC1.packed
                @Suppress("UNCHECKED_CAST")
                val holder = state as StateHolder
                val frameState = (holder.currentValue() as PackedVector).packed

                // a packed value equal to this pattern (ignoring sign bits) is unspecified
                val currentUnspecified =
                    (frameState and 0x7FFF_FFFF_7FFF_FFFF.toLong()) == 0x7FC0_0000_7FC0_0000.toLong()
                val incomingUnspecified =
                    (incomingState and 0x7FFF_FFFF_7FFF_FFFF.toLong()) == 0x7FC0_0000_7FC0_0000.toLong()
                // low halves as floats
                val currentLow = Float.fromBits((frameState and 0xFFFFFFFFL).toInt())
                val incomingLow = Float.fromBits((incomingState and 0xFFFFFFFFL).toInt())

                // Only the low halves are compared: with a current low of 1.0 and an incoming low
                // of 2.0 a RetryTask is launched toward the incoming value, while an incoming
                // value that differs only in its high half, or where either side is unspecified,
                // snaps directly.
                if (!currentUnspecified && !incomingUnspecified && currentLow != incomingLow) {
                    @Suppress("UNCHECKED_CAST")
                    (secondary as CoroutineScope).launch(
                        block = RetryTask(holder, incomingState, null, 1)
                    )
                } else {
                    holder.snapTo(mixC1)
                }
            }
        }
    }
}
