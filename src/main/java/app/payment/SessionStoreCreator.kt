/*
 * Zero-argument function object whose invoke returns SessionStore() built without arguments.
 */
package app.payment

import kotlin.jvm.internal.Lambda

object SessionStoreCreator : Lambda<Any>(0), () -> Any {
    override fun invoke() = SessionStore()
}
