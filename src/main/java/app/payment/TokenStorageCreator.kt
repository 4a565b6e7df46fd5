/*
 * Zero-argument function object whose invoke returns TokenStorage() built without arguments.
 */
package app.payment

import kotlin.jvm.internal.Lambda

object TokenStorageCreator : Lambda<Any>(0), () -> Any {
    override fun invoke() = TokenStorage()
}
