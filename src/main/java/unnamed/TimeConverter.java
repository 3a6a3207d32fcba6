/*
 * Contract for clamping, computing and range-checking time values.
 */
package unnamed;

public interface TimeConverter {
   long clampTimeUs(long timeUs);

   long toTimeUs(long first, long second);

   boolean isInRange(long timeUs);
}
