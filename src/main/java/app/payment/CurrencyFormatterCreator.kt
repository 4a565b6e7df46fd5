/*
 * Zero-argument function object whose invoke returns CurrencyFormatter() built without arguments.
 */
package app.payment

import kotlin.jvm.internal.Lambda

object CurrencyFormatterCreator : Lambda<Any>(0), () -> Any {
    override fun invoke() = CurrencyFormatter()
}
