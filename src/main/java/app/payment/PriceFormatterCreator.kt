package app.payment

import kotlin.jvm.internal.Lambda

/**
 * Each call builds a new PriceFormatter rather than reusing one instance.
 */
object PriceFormatterCreator : Lambda<Any>(0), () -> Any {
    override fun invoke() = PriceFormatter()
}
