/*
 * Declares a stateless, buffer-based codec contract. It covers format and track queries, track
 * selection, queueing plain, secure and timed input, and dequeuing indices. It also covers
 * queueing and releasing output, flush, seek and reset, and leaves any call order to implementers.
 */
package unnamed;

import java.nio.ByteBuffer;

public interface BufferCodec {
    Object getFormat();

    int getTrackCount();

    int getRemaining(int index, int offset);

    void queueTimed(int index, long size, long offset);

    void setMode(int index, int mode);

    boolean isReady();

    void seekTo(int position);

    void queueInput(int index, ByteBuffer buffer);

    void queueSecureInput(int index, ByteBuffer buffer);

    int dequeueIndex(int index, int timeout, int position);

    void releaseOutput(int index);

    void resetCodec();

    void setFlags(int index, int flags);

    void selectTrack(int trackIndex);

    void flush();

    void queueOutput(int index, int flags, int size, int offset, int mFlags);

    Object getInputBuffers();

    Object getOutputBuffers();
}
