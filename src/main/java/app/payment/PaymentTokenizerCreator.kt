/*
 * Zero-argument function object whose invoke returns PaymentTokenizer() built without arguments.
 */
package app.payment

import kotlin.jvm.internal.Lambda

object PaymentTokenizerCreator : Lambda<Any>(0), () -> Any {
    override fun invoke() = PaymentTokenizer()
}
