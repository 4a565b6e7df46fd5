/*
 * Builds a new PaymentContext on each call by wrapping the given Context in a ContextHolder for
 * its id. Because it is a () -> PaymentContext, it can serve as a lazy initializer, which then
 * calls it only once.
 */
package app.payment

import android.content.Context
import platform.ContextHolder

class PaymentClientFactory(
    private val context: Context
) : () -> PaymentContext {
    override fun invoke(): PaymentContext {
        val paymentClient = PaymentContext(
            context = context,
            id = ContextHolder(context)
        )
        return paymentClient
    }
}
