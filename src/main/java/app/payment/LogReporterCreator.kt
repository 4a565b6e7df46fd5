/*
 * Zero-argument function object whose invoke returns LogReporter() built without arguments.
 */
package app.payment

import kotlin.jvm.internal.Lambda

object LogReporterCreator : Lambda<Any>(0), () -> Any {
    override fun invoke() = LogReporter()
}
