/*
 * Receives a track's format, its sample bytes and per-sample metadata commits. Bytes arrive either
 * pulled from an InputReader through readData or copied from a ParsableBytes buffer through
 * appendData. The default readSample and appendBuffer only forward to those two methods, and the
 * default seekTo ignores seeks.
 */
package unnamed;

import java.io.EOFException;
import java.io.InterruptedIOException;

public interface SampleOutput {
    default void seekTo(long timeUs) {}

    default int readSample(InputReader input, int length, boolean allowEndOfInput)
            throws EOFException, InterruptedIOException, SourceReadException, SourceOpenException, SourceStateException, SourceFormatException, SourceAccessException, SourceIoException {
        return readData(input, length, allowEndOfInput);
    }

    default void appendBuffer(int length, ParsableBytes data) {
        // Forwards with offset 0, so the copy starts at the beginning of the buffer's readable
        // data.
        appendData(data, length, 0);
    }

    void commitSample(long timeUs, int flags, int size, int offset, EncryptionData cryptoData);

    void appendData(ParsableBytes data, int length, int offset);

    void setFormat(TrackFormat format);

    int readData(InputReader input, int length, boolean allowEndOfInput) throws EOFException, InterruptedIOException, SourceReadException, SourceOpenException, SourceStateException, SourceFormatException, SourceAccessException, SourceIoException;
}
