/*
 * Exception type that carries only a message, passed on to Exception.
 */
package app.beam.share

class VaultError(message: String) : Exception(message)
