/*
 * Zero-argument function object whose invoke returns TimeProvider() built without arguments.
 */
package app.payment

import kotlin.jvm.internal.Lambda

object TimeProviderCreator : Lambda<Any>(0), () -> Any {
    override fun invoke() = TimeProvider()
}
