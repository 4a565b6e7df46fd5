/*
 * Zero-argument function object whose invoke returns NetworkMonitor() built without arguments.
 */
package app.payment

import kotlin.jvm.internal.Lambda

object NetworkMonitorCreator : Lambda<Any>(0), () -> Any {
    override fun invoke() = NetworkMonitor()
}
