package checks

import logging.Log

/** Checks that report a broken expectation to the log instead of throwing. */
object Assert {
    fun notNull(value: Any?, message: String) {
        if (value == null) Log.report(IllegalStateException(message))
    }
}
