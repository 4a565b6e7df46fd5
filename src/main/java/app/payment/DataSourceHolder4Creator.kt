/*
 * Zero-argument function object; invoke wraps a newly built CacheDataSource in DataSourceHolder4.
 */
package app.payment

import kotlin.jvm.internal.Lambda

object DataSourceHolder4Creator : Lambda<Any>(0), () -> Any {
    override fun invoke() = DataSourceHolder4(CacheDataSource())
}
