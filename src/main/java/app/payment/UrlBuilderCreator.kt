/*
 * Zero-argument function object whose invoke returns UrlBuilder() built without arguments.
 */
package app.payment

import kotlin.jvm.internal.Lambda

object UrlBuilderCreator : Lambda<Any>(0), () -> Any {
    override fun invoke() = UrlBuilder()
}
