/*
 * Zero-argument function object whose invoke returns PaymentResultHandler() built without
 * arguments.
 */
package app.payment

import kotlin.jvm.internal.Lambda

object PaymentResultHandlerCreator : Lambda<Any>(0), () -> Any {
    override fun invoke() = PaymentResultHandler()
}
