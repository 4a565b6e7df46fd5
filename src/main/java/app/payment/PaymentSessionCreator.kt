/*
 * Zero-argument function object whose invoke returns PaymentSession() built without arguments.
 */
package app.payment

import kotlin.jvm.internal.Lambda

object PaymentSessionCreator : Lambda<Any>(0), () -> Any {
    override fun invoke() = PaymentSession()
}
