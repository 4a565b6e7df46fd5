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
