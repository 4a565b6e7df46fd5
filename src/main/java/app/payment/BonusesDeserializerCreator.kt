/*
 * Zero-argument function object whose invoke returns BonusesDeserializer() built without
 * arguments.
 */
package app.payment

import kotlin.jvm.internal.Lambda

object BonusesDeserializerCreator : Lambda<Any>(0), () -> Any {
    override fun invoke() = BonusesDeserializer()
}
