/*
 * Zero-argument function object; invoke wraps a newly built LocalDataSource in
 * PaymentDataSourceHolder.
 */
package app.payment

import kotlin.jvm.internal.Lambda

object PaymentDataSourceHolderCreator : Lambda<Any>(0), () -> Any {
    override fun invoke() = PaymentDataSourceHolder(LocalDataSource())
}
