/*
 * Zero-argument function object whose invoke returns ErrorLogger() built without arguments.
 */
package app.payment

import kotlin.jvm.internal.Lambda

object ErrorLoggerCreator : Lambda<Any>(0), () -> Any {
    override fun invoke() = ErrorLogger()
}
