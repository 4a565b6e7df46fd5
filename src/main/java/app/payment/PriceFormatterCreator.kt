package app.payment

import kotlin.jvm.internal.Lambda

/**
 * Each call returns the PriceFormatter object.
 */
object PriceFormatterCreator : Lambda<Any>(0), () -> Any {
    override fun invoke(): Any = PriceFormatter
}
