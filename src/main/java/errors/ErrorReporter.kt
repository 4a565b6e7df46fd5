package errors

import rs.core.severe

/** Reports an unexpected failure that the program goes on from (logged as severe). */
object ErrorReporter {
    fun report(e: Throwable) {
        severe(e)
    }

    fun report(message: String) = report(IllegalStateException(message))
}
