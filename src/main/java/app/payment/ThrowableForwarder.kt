/*
 * Wraps an error callback as a (Throwable) -> Unit that passes each throwable on unchanged.
 */
package app.payment

class ThrowableForwarder(
    private val onError: (Throwable) -> Unit,
) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        onError(error)
    }
}
