/*
 * Zero-argument function object whose invoke returns PriceCalculator() built without arguments.
 */
package app.payment

import kotlin.jvm.internal.Lambda

object PriceCalculatorCreator : Lambda<Any>(0), () -> Any {
    override fun invoke() = PriceCalculator()
}
