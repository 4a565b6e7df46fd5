package app.payment

import kotlin.jvm.internal.Lambda

/**
 * Each call builds a new DateParser rather than reusing one instance.
 */
object DateParserCreator : Lambda<Any>(0), () -> Any {
    override fun invoke() = DateParser()
}
