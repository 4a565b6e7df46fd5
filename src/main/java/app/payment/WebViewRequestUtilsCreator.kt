package app.payment

import kotlin.jvm.internal.Lambda

/**
 * Each call returns the WebViewRequestUtils object.
 */
object WebViewRequestUtilsCreator : Lambda<Any>(0), () -> Any {
    override fun invoke(): Any = WebViewRequestUtils
}
