package io.reader

/**
 * Outcome of a read, with the clan the read was assigned to.
 */
abstract class ReadResult(val assignedClan: Int)
