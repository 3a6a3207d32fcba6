/*
 * A node that sits in a job's lock-free list, or serves as the job's whole state, and unlinks
 * itself through Unsafe compare-and-swap. Its IncompleteState side always reports active with no
 * list. The job field must be set before getJob, toString or completeOrRetire is called, or
 * throwUninitialized is reached. completeOrRetire reads the job state, picks a case from its type,
 * and retries its CAS until it either succeeds or sees that another thread changed the field.
 */
package unnamed;

import sun.misc.Unsafe;

public abstract class AbstractJobNode extends LinkedNode implements Releasable, IncompleteState {

    public JobState job;

    public abstract void onCancelled(Throwable cause);

    @Override
    public final NodeChain getList() {
        return null;
    }

    @Override
    public final boolean isActive() {
        return true;
    }

    public final JobState getJob() {
        JobState job = this.job;
        if (job != null) {
            return job;
        }

        // Reports the unset field. The throw null after it is reached only if that call returns,
        // and it then raises NullPointerException.
        Comparisons.throwUninitialized("job");

        throw null;
    }

    public boolean isIdempotent() {
        return true;
    }

    @Override
    public final String toString() {
        StringBuilder sbName = new StringBuilder();

        sbName.append(this.getClass().getSimpleName());
        // Char 64 is '@', giving output like "SomeNode@1a2b[job@3c4d]".
        sbName.append((char) 64);
        sbName.append(DebugStrings.hexAddress(this));
        sbName.append("[job@");

        String s = DebugStrings.hexAddress(getJob());

        sbName.append(s);
        sbName.append(']');

        return sbName.toString();
    }

    // Unlinks this node from its job, or swaps the job state for the empty one if this node is the state.
    @Override
    public final void completeOrRetire() {
        JobState job = this.getJob();
        while (true) {
            // Three cases, one per pass. The state is a list-bearing IncompleteState: unlink this
            // node from the list. The state is another node: return. The state is this node: swap
            // it for EMPTY_ACTIVE. A state of any other kind leaves nothing to do.
            Object jobState = job.state();
            if (!(jobState instanceof AbstractJobNode)) {
                if (jobState instanceof IncompleteState) {
                    IncompleteState incomplete = ((IncompleteState) jobState);
                    if (incomplete.getList() != null) {
                        while (true) {
                            Object node = next();
                            // A RemovedMark as successor means this node was already removed. A
                            // successor equal to this node also ends the work.
                            if (node instanceof RemovedMark) {
                                return;
                            }
                            if (node == this) {
                                return;
                            }
                            // getClass() serves as a null check on the successor, throwing
                            // NullPointerException if it is missing.
                            node.getClass();

                            Unsafe unsafe = UnsafeHolder.UNSAFE;
                            LinkedNode nodeNext = (LinkedNode) node;
                            long offset = LinkedNode.REMOVED_OFFSET;
                            // Reuses the successor's cached RemovedMark, or creates one and stores
                            // it, so the successor is wrapped at most once.
                            RemovedMark removedMark = (RemovedMark) unsafe.getObjectVolatile(nodeNext, offset);
                            if (removedMark == null) {
                                removedMark = new RemovedMark(nodeNext);
                                unsafe.putObjectVolatile(nodeNext, offset, removedMark);
                            }

                            Unsafe unsafe2;
                            long offset2;
                            do {
                                unsafe2 = UnsafeHolder.UNSAFE;
                                offset2 = LinkedNode.NEXT_OFFSET;
                                // Replacing next with the mark removes this node logically, and
                                // finishRemove on the successor completes the unlink. The CAS is
                                // retried while next still holds the same successor. Once next
                                // changes, the inner loop reads the new successor and starts
                                // again.
                                boolean hasBeenModified = unsafe2.compareAndSwapObject(this, offset2, node, removedMark);
                                if (hasBeenModified) {
                                    nodeNext.finishRemove();
                                    return;
                                }
                            } while (unsafe2.getObjectVolatile(this, offset2) == node);
                        }
                    }
                }
                return;
            }
            if (jobState != this) {
                return;
            }
            EmptyState emptyActive = JobConstants.EMPTY_ACTIVE;
            Unsafe unsafe;
            long offset;
            do {
                unsafe = UnsafeHolder.UNSAFE;
                offset = JobState.STATE_OFFSET;
                // The state moves from this node to EMPTY_ACTIVE only if it still holds this node.
                // The CAS retries while it does, and once another thread changes it the outer loop
                // reads the state again.
                if (unsafe.compareAndSwapObject(job, offset, jobState, emptyActive)) {
                    return;
                }
            } while (unsafe.getObjectVolatile(job, offset) == jobState);
        }
    }
}
