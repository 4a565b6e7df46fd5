/*
 * Zero-argument function object whose invoke returns ScreenRouter() built without arguments.
 */
package app.payment

import kotlin.jvm.internal.Lambda

object ScreenRouterCreator : Lambda<Any>(0), () -> Any {
    override fun invoke() = ScreenRouter()
}
