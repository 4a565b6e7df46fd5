/*
 * Zero-argument function object whose invoke returns DiscountSelectionParamsFactory() built
 * without arguments.
 */
package app.payment

import kotlin.jvm.internal.Lambda

object DiscountSelectionParamsFactoryCreator : Lambda<Any>(0), () -> Any {
    override fun invoke() = DiscountSelectionParamsFactory()
}
