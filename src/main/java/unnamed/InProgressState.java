/*
 * An h41 state that holds one nl1 event. equals requires the exact same class and then compares
 * only latestEvent through c01.f. hashCode is derived from latestEvent alone, consistent with
 * equals, and toString always reports a direction of -1.
 */
package unnamed;

public final class InProgressState extends h41 {
    public final nl1 latestEvent;

    public InProgressState(nl1 latestEvent) {
        super();
        this.latestEvent = latestEvent;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || getClass() != other.getClass()) {
            return false;
        }
        boolean eq = c01.f(latestEvent, ((InProgressState) other).latestEvent);
        return eq;
    }

    @Override
    public final int hashCode() {
        return latestEvent.hashCode() - 31;
    }

    @Override
    public final String toString() {
        return "InProgress(latestEvent=" + latestEvent + ", direction=-1)";
    }
}
