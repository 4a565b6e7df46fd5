/*
 * Zero-argument function object whose invoke returns RemoteDataSource() built without arguments.
 */
package app.payment

import kotlin.jvm.internal.Lambda

object RemoteDataSourceCreator : Lambda<Any>(0), () -> Any {
    override fun invoke() = RemoteDataSource()
}
