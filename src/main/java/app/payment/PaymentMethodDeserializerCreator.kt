/*
 * Zero-argument function object whose invoke returns PaymentMethodDeserializer() built without
 * arguments.
 */
package app.payment

import kotlin.jvm.internal.Lambda

object PaymentMethodDeserializerCreator : Lambda<Any>(0), () -> Any {
    override fun invoke() = PaymentMethodDeserializer()
}
