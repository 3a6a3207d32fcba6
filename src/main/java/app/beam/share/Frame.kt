/*
 * Integer codes for frame types; the value 7 is not assigned here.
 */
package app.beam.share

// Типы фреймов.
object Frame {
    const val OFFER = 1; const val ACCEPT = 2; const val REJECT = 3
    const val DATA = 4; const val END = 5; const val DONE = 6
    const val ACK = 8; const val WHO = 9; const val ME = 10
}
