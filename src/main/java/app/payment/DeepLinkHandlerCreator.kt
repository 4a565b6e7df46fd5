/*
 * Zero-argument function object whose invoke returns DeepLinkHandler() built without arguments.
 */
package app.payment

import kotlin.jvm.internal.Lambda

object DeepLinkHandlerCreator : Lambda<Any>(0), () -> Any {
    override fun invoke() = DeepLinkHandler()
}
