/*
 * Zero-argument function object whose invoke returns TransactionStore() built without arguments.
 */
package app.payment

import kotlin.jvm.internal.Lambda

object TransactionStoreCreator : Lambda<Any>(0), () -> Any {
    override fun invoke() = TransactionStore()
}
