/*
 * Wraps a Throwable as a serializable value: two Failures are equal when Comparisons.equal matches
 * their exceptions, and hashCode and toString delegate to the wrapped exception.
 */
package unnamed;

import java.io.Serializable;

public final class Failure implements Serializable {
    public final Throwable exception;

    public Failure(Throwable th) {
        // getClass throws NullPointerException for a null argument, so exception is never null and
        // hashCode can dereference it.
        th.getClass();
        this.exception = th;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof Failure) {
            if (Comparisons.equal(this.exception, ((Failure) obj).exception)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return this.exception.hashCode();
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("Failure(");
        sb.append(this.exception);
        sb.append(')');
        return sb.toString();
    }
}
