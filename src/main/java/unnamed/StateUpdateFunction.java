/*
 * One-argument function whose behaviour is set by the mode byte, with a target object and a long
 * fixed at construction. Mode 0 reports a state's size from a ContentSizeTracker as a Timestamp,
 * mode 1 shifts an OffsetAnimator's offset by the long and invalidates it, and any other mode
 * returns a copy of the Message argument built from the LongRef target's value,
 * TransferStatus.Receiving and the long.
 */
package unnamed;

public final class StateUpdateFunction implements Transformer {
    public final byte mode;
    public final Object target;
    public final long value;

    public StateUpdateFunction(byte mode, long value, Object target) {
        this.mode = mode;
        this.target = target;
        this.value = value;
    }

    @Override
    public final Object visit(Object obj) {
        long value = this.value;
        Object target = this.target;
        switch (this.mode) {
            case 0:
                {
                    ContentSizeTracker tracker = (ContentSizeTracker) target;
                    // The current state uses measuredSize unless Timestamp.equal matches it
                    // against the fixed constant, in which case the constructor's long is
                    // returned; other states use their stored target size, or 0 when none is
                    // stored.
                    if (Comparisons.equal(obj, tracker.transition.currentState())) {
                        if (!Timestamp.equal(tracker.measuredSize, -9223372034707292160L)) {
                            value = tracker.measuredSize;
                        }
                    } else {
                        ValueState state = (ValueState) tracker.transition.targetSizes.get(obj);
                        if (state != null) {
                            value = ((Timestamp) state.getValue()).value;
                        } else {
                            value = 0L;
                        }
                    }
                    return new Timestamp(value);
                }
            case 1:
                {
                    OffsetAnimator animator = (OffsetAnimator) target;
                    animator.setOffset(PackedOffset.plus(((PackedOffset) ((AnimatedValue) obj).current()).value, value));
                    animator.invalidator.invalidate();
                    return UnitResult.INSTANCE;
                }
            default:
                {
                    LongRef ref = (LongRef) target;
                    return Message.copy((Message) obj, ref.value, 0L, TransferStatus.Receiving, this.value, null, 687);
                }
        }
    }
}
