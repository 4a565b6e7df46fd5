/*
 * Zero-argument function object whose invoke returns Platform() built without arguments.
 */
package app.payment

import kotlin.jvm.internal.Lambda

object PlatformCreator : Lambda<Any>(0), () -> Any {
    override fun invoke() = Platform()
}
