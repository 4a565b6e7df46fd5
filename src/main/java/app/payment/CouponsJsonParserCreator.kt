/*
 * Zero-argument function object whose invoke returns CouponsJsonParser() built without arguments.
 */
package app.payment

import kotlin.jvm.internal.Lambda

object CouponsJsonParserCreator : Lambda<Any>(0), () -> Any {
    override fun invoke() = CouponsJsonParser()
}
