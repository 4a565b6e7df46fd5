/*
 * Zero-argument function object whose invoke returns AnalyticsTracker() built without arguments.
 */
package app.payment

import kotlin.jvm.internal.Lambda

object AnalyticsTrackerCreator : Lambda<Any>(0), () -> Any {
    override fun invoke() = AnalyticsTracker()
}
