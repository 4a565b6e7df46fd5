/*
 * Supplies a log message built from the exception's message when called.
 */
package welritec.payment.core

class CloseFragmentFailure(@JvmField val exception: IllegalStateException) : Function0<Any> {
    override fun invoke(): Any = "closeFragment: ${exception.message}"
}
