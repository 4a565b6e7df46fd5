/*
 * Zero-argument function object whose invoke returns CardValidator() built without arguments.
 */
package app.payment

import kotlin.jvm.internal.Lambda

object CardValidatorCreator : Lambda<Any>(0), () -> Any {
    override fun invoke() = CardValidator()
}
