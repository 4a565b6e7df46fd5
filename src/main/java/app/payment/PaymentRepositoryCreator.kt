/*
 * Zero-argument function object whose invoke returns PaymentRepository() built without arguments.
 */
package app.payment

import kotlin.jvm.internal.Lambda

object PaymentRepositoryCreator : Lambda<Any>(0), () -> Any {
    override fun invoke() = PaymentRepository()
}
