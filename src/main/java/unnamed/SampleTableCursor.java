/*
 * Walks two tables in step. sampleTable gives one offset per call, read with F when is64Bit and B
 * otherwise. chunkTable holds runs, each giving a per-chunk count from D and the index where the
 * next run begins. Call advance before reading sampleOffset or samplesPerChunk.
 */
package unnamed;

public final class SampleTableCursor {
    public final boolean is64Bit;
    public final int sampleCount;
    public final it1 chunkTable;
    public int remainingChunkRuns;
    public int samplesPerChunk;
    public int sampleIndex;
    public long sampleOffset;
    public final it1 sampleTable;
    /**
     * A 0-based sampleIndex at which advance reads the next run; it starts at 0, and becomes -1
     * after the last run so it never matches again.
     */
    public int nextChunkBoundary;

    public SampleTableCursor(it1 chunkData, it1 sampleData, boolean is64BitMode) throws kt1 {
        this.chunkTable = chunkData;
        this.sampleTable = sampleData;
        this.is64Bit = is64BitMode;

        sampleData.M(12);
        sampleCount = sampleData.D();

        chunkData.M(12);
        remainingChunkRuns= chunkData.D();

        hj.n("first_chunk must be 1", chunkData.m() == 1);
        // Starts at -1, so the first advance moves to index 0 and also reads the first run.
        sampleIndex = -1;
    }

    public final boolean advance() {
        sampleIndex++;
        if (sampleIndex == sampleCount) {
            return false;
        }

        long sampleOffset;
        int samplesPerChunk2;

        if (is64Bit) {
            sampleOffset = this.sampleTable.F();
        } else {
            sampleOffset = this.sampleTable.B();
        }
        this.sampleOffset = sampleOffset;

        if (this.sampleIndex == this.nextChunkBoundary) {
            this.samplesPerChunk = this.chunkTable.D();
            this.chunkTable.N(4);
            samplesPerChunk2 = this.remainingChunkRuns - 1;
            this.remainingChunkRuns = samplesPerChunk2;

            if (samplesPerChunk2 > 0) {
                // Run starts are 1-based, so a next start of 3 becomes boundary 2. That run then
                // covers indices 0 and 1. Once remainingChunkRuns reaches 0, the current run
                // covers all remaining samples.
                samplesPerChunk2 = this.chunkTable.D() - 1;
            } else {
                samplesPerChunk2 = -1;
            }
            this.nextChunkBoundary = samplesPerChunk2;
        }

        return true;
    }
}
