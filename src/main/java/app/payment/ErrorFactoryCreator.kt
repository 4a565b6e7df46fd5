/*
 * Zero-argument function object whose invoke returns ErrorFactory() built without arguments.
 */
package app.payment

import kotlin.jvm.internal.Lambda

object ErrorFactoryCreator : Lambda<Any>(0), () -> Any {
    override fun invoke() = ErrorFactory()
}
