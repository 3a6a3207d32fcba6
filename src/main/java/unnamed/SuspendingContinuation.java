/*
 * Holds the state of a suspended collect call: the channel, the sink, the last result and a label.
 * On resumption, continueSuspend stores the result, sets the sign bit of label, and re-enters
 * FlowCollecting.collect with this object.
 */
package unnamed;

public final class SuspendingContinuation extends BaseContinuation {
    public ValueChannel parent;
    public FlowSink collector;
    public Object result;
    public int label;

    public SuspendingContinuation(Resumable completion) {
        super(completion);
    }

    @Override
    public final Object continueSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return FlowCollecting.collect(null, this);
    }
}
