/*
 * Zero-argument function object whose invoke returns RetryPolicy() built without arguments.
 */
package app.payment

import kotlin.jvm.internal.Lambda

object RetryPolicyCreator : Lambda<Any>(0), () -> Any {
    override fun invoke() = RetryPolicy()
}
