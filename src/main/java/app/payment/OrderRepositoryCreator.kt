/*
 * Zero-argument function object whose invoke returns OrderRepository() built without arguments.
 */
package app.payment

import kotlin.jvm.internal.Lambda

object OrderRepositoryCreator : Lambda<Any>(0), () -> Any {
    override fun invoke() = OrderRepository()
}
