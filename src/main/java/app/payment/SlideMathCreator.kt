/*
 * Zero-argument function object whose invoke returns SlideMath() built without arguments.
 */
package app.payment

import kotlin.jvm.internal.Lambda

object SlideMathCreator : Lambda<Any>(0), () -> Any {
    override fun invoke() = SlideMath()
}
