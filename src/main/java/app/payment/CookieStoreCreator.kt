/*
 * Zero-argument function object whose invoke returns CookieStore() built without arguments.
 */
package app.payment

import kotlin.jvm.internal.Lambda

object CookieStoreCreator : Lambda<Any>(0), () -> Any {
    override fun invoke() = CookieStore()
}
