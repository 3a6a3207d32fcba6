package app.beam.share

/** A failure of the protocol, carrying the message the user sees. */
open class BeamError(message: String) : Exception(message)

/** The receiver declined the offer. */
class Rejected : BeamError("Получатель отказался")
