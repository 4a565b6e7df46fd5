/*
 * Zero-argument function object whose invoke returns ReceiptValidator() built without arguments.
 */
package app.payment

import kotlin.jvm.internal.Lambda

object ReceiptValidatorCreator : Lambda<Any>(0), () -> Any {
    override fun invoke() = ReceiptValidator()
}
