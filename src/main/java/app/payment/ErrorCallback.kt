/*
 * Wraps an ErrorHandler as a one-argument function that passes each throwable to onError.
 */
package app.payment

import kotlin.jvm.internal.Lambda

class ErrorCallback(private val target: ErrorHandler) : Lambda<Unit>(1), (Throwable) -> Unit {

    override fun invoke(error: Throwable) {
        target.onError(error)
    }
}
