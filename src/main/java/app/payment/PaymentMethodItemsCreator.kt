package app.payment

import kotlin.jvm.internal.Lambda

/**
 * Each call returns the PaymentMethodItems object.
 */
object PaymentMethodItemsCreator : Lambda<Any>(0), () -> Any {
    override fun invoke(): Any = PaymentMethodItems
}
