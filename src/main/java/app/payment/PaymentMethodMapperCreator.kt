/*
 * Zero-argument function object whose invoke returns PaymentMethodMapper() built without
 * arguments.
 */
package app.payment

import kotlin.jvm.internal.Lambda

object PaymentMethodMapperCreator : Lambda<Any>(0), () -> Any {
    override fun invoke() = PaymentMethodMapper()
}
