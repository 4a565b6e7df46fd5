/*
 * Zero-argument function object whose invoke returns PaymentSheetState() built without arguments.
 */
package app.payment

import kotlin.jvm.internal.Lambda

object PaymentSheetStateCreator : Lambda<Any>(0), () -> Any {
    override fun invoke() = PaymentSheetState()
}
