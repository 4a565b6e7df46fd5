/*
 * A read result that also keeps the exception the failed read raised.
 */
package io.reader

class ReadFailure(readException: Throwable, assignedClan: Int) : ReadResult(assignedClan) {
    val readException = readException
}
