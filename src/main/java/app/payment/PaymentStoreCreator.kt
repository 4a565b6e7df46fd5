/*
 * Zero-argument function object whose invoke returns PaymentStore() built without arguments.
 */
package app.payment

import kotlin.jvm.internal.Lambda

object PaymentStoreCreator : Lambda<Any>(0), () -> Any {
    override fun invoke() = PaymentStore()
}
