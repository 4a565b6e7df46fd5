/*
 * Zero-argument function object whose invoke returns ApiClient() built without arguments.
 */
package app.payment

import kotlin.jvm.internal.Lambda

object ApiClientCreator : Lambda<Any>(0), () -> Any {
    override fun invoke() = ApiClient()
}
