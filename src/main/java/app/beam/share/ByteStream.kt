package app.beam.share

/** A two-way byte connection (TCP or Bluetooth) that Channel and Transfer read and write. */
interface ByteStream {
    /** How many bytes of a file go into one data frame. */
    val chunk: Int

    /** Reads exactly count bytes into the start of into; a closed connection throws BeamError. */
    fun read(into: ByteArray, count: Int)

    /** Writes the first count bytes of data; they may stay buffered until flush. */
    fun write(data: ByteArray, count: Int)

    fun flush()

    fun close()
}
