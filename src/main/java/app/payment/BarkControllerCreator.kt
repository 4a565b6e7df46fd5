/*
 * Zero-argument function object whose invoke returns BarkController() built without arguments.
 */
package app.payment

import kotlin.jvm.internal.Lambda

object BarkControllerCreator : Lambda<Any>(0), () -> Any {
    override fun invoke() = BarkController()
}
