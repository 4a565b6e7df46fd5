/*
 * Zero-argument function object whose invoke returns PaymentParser() built without arguments.
 */
package app.payment

import kotlin.jvm.internal.Lambda

object PaymentParserCreator : Lambda<Any>(0), () -> Any {
    override fun invoke() = PaymentParser()
}
