/*
 * Zero-argument function object; invoke wraps a newly built TaskRunner in BackgroundTaskRunner.
 */
package app.payment

import kotlin.jvm.internal.Lambda

object BackgroundTaskRunnerCreator : Lambda<Any>(0), () -> Any {
    override fun invoke() = BackgroundTaskRunner(TaskRunner())
}
