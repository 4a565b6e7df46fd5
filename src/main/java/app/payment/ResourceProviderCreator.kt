/*
 * Zero-argument function object whose invoke returns ResourceProvider() built without arguments.
 */
package app.payment

import kotlin.jvm.internal.Lambda

object ResourceProviderCreator : Lambda<Any>(0), () -> Any {
    override fun invoke() = ResourceProvider()
}
