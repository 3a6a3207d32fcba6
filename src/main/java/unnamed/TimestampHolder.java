/*
 * Holds a state flow from StateFlowFactory that starts at Timestamp(0).
 */
package unnamed;

public final class TimestampHolder implements Holder {
   public final ft1 state = StateFlowFactory.create(new Timestamp(0L));
}
