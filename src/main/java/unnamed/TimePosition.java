/*
 * Immutable pair of a time and a position compared by value; ZERO holds both at 0.
 */
package unnamed;

public final class TimePosition {
    public static final TimePosition ZERO = new TimePosition(0L, 0L);
    public final long timeUs;
    public final long position;

    public TimePosition(long timeUs, long position) {
        this.timeUs = timeUs;
        this.position = position;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj != null && TimePosition.class == obj.getClass()) {
            TimePosition timePosition = (TimePosition) obj;
            return this.timeUs == timePosition.timeUs && this.position == timePosition.position;
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        // Each long is cut to its low 32 bits, so e.g. timeUs 1 and 4294967297 hash alike while
        // equals still tells them apart.
        return (int) this.timeUs * 31 + (int) this.position;
    }

    @Override
    public final String toString() {
        return "[timeUs=" + this.timeUs + ", position=" + this.position + "]";
    }
}
