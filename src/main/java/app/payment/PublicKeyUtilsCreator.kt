package app.payment

import kotlin.jvm.internal.Lambda

/**
 * Each call builds a new PublicKeyUtils rather than reusing one instance.
 */
object PublicKeyUtilsCreator : Lambda<Any>(0), () -> Any {
    override fun invoke() = PublicKeyUtils()
}
