package app.payment

import logging.Log

/**
 * Reports the payment sheet's non-fatal exceptions (a config that fails to parse, ...) to the log.
 */
class ErrorLogger {

    val tag = "PaySheet"

    fun error(throwable: Throwable) {
        Log.error(throwable)
    }
}

/** Logs a non-fatal error, as the payment method handler calls it. */
operator fun ErrorLogger.invoke(throwable: Throwable) = error(throwable)
