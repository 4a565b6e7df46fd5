package app.payment

import kotlin.jvm.internal.Lambda

/**
 * Each call returns the DateParser object.
 */
object DateParserCreator : Lambda<Any>(0), () -> Any {
    override fun invoke(): Any = DateParser
}
