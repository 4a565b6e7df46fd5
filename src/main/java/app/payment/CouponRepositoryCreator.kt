/*
 * Zero-argument function object whose invoke returns CouponRepository() built without arguments.
 */
package app.payment

import kotlin.jvm.internal.Lambda

object CouponRepositoryCreator : Lambda<Any>(0), () -> Any {
    override fun invoke() = CouponRepository()
}
