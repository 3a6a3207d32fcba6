/*
 * Immutable holder of two ints and a byte; the constructor keeps only the low 8 bits of flags, so
 * 256 becomes 0.
 */
package unnamed;

public final class IntByteTriple {
    public final int offset;
    public final byte flags;
    public final int length;

    public IntByteTriple(int offset, int flags, int length) {
        this.offset = offset;
        this.flags = (byte)flags;
        this.length = length;
    }
}
