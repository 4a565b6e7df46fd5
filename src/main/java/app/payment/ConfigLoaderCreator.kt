/*
 * Zero-argument function object whose invoke returns ConfigLoader() built without arguments.
 */
package app.payment

import kotlin.jvm.internal.Lambda

object ConfigLoaderCreator : Lambda<Any>(0), () -> Any {
    override fun invoke() = ConfigLoader()
}
