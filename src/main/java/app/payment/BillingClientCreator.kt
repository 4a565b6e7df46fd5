/*
 * Zero-argument function object whose invoke returns BillingClient() built without arguments.
 */
package app.payment

import kotlin.jvm.internal.Lambda

object BillingClientCreator : Lambda<Any>(0), () -> Any {
    override fun invoke() = BillingClient()
}
