/*
 * Implements cj2 with no real output: close and flush do nothing, a returns xv2.d, and l only
 * calls buffer.y with the given count.
 */
package unnamed;

public final class EmptySink implements cj2 {
    @Override
    public final xv2 a() {
        return xv2.d;
    }

    @Override
    public final void close() {
    }

    @Override
    public final void flush() {
    }

    @Override
    public final void l(zn buffer, long offset) {
        buffer.y(offset);
    }
}
