/*
 * Zero-argument function object whose invoke returns RequestBuilder() built without arguments.
 */
package app.payment

import kotlin.jvm.internal.Lambda

object RequestBuilderCreator : Lambda<Any>(0), () -> Any {
    override fun invoke() = RequestBuilder()
}
