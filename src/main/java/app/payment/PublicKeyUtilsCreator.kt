package app.payment

import kotlin.jvm.internal.Lambda

/**
 * Each call returns the PublicKeyUtils object.
 */
object PublicKeyUtilsCreator : Lambda<Any>(0), () -> Any {
    override fun invoke(): Any = PublicKeyUtils
}
