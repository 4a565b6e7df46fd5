/*
 * Zero-argument function object whose invoke returns ImageCache() built without arguments.
 */
package app.payment

import kotlin.jvm.internal.Lambda

object ImageCacheCreator : Lambda<Any>(0), () -> Any {
    override fun invoke() = ImageCache()
}
