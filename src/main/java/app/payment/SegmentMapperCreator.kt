/*
 * Zero-argument function object whose invoke returns SegmentMapper() built without arguments.
 */
package app.payment

import kotlin.jvm.internal.Lambda

object SegmentMapperCreator : Lambda<Any>(0), () -> Any {
    override fun invoke() = SegmentMapper()
}
