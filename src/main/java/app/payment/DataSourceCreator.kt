/*
 * Zero-argument function object whose invoke returns DataSource() built without arguments.
 */
package app.payment

import kotlin.jvm.internal.Lambda

object DataSourceCreator : Lambda<Any>(0), () -> Any {
    override fun invoke() = DataSource()
}
