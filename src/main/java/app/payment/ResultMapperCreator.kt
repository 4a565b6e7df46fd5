/*
 * Zero-argument function object whose invoke returns ResultMapper() built without arguments.
 */
package app.payment

import kotlin.jvm.internal.Lambda

object ResultMapperCreator : Lambda<Any>(0), () -> Any {
    override fun invoke() = ResultMapper()
}
