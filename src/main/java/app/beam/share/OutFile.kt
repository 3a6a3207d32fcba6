package app.beam.share

import java.io.InputStream

/**
 * A file to send, with a function that opens its content.
 */
class OutFile(
    val name: String,
    val size: Long,
    val mtime: Long,
    val open: (Long) -> InputStream,
)
