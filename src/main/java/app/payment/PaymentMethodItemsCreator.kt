package app.payment

import kotlin.jvm.internal.Lambda

/**
 * Each call builds a new PaymentMethodItems rather than reusing one instance.
 */
object PaymentMethodItemsCreator : Lambda<Any>(0), () -> Any {
    override fun invoke() = PaymentMethodItems()
}
