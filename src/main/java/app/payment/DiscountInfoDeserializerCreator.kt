/*
 * Zero-argument function object whose invoke returns DiscountInfoDeserializer() built without
 * arguments.
 */
package app.payment

import kotlin.jvm.internal.Lambda

object DiscountInfoDeserializerCreator : Lambda<Any>(0), () -> Any {
    override fun invoke() = DiscountInfoDeserializer()
}
