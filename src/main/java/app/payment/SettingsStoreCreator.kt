/*
 * Zero-argument function object whose invoke returns SettingsStore() built without arguments.
 */
package app.payment

import kotlin.jvm.internal.Lambda

object SettingsStoreCreator : Lambda<Any>(0), () -> Any {
    override fun invoke() = SettingsStore()
}
