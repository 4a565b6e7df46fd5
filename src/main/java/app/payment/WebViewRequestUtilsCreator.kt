package app.payment

import kotlin.jvm.internal.Lambda

/**
 * Each call builds a new WebViewRequestUtils rather than reusing one instance.
 */
object WebViewRequestUtilsCreator : Lambda<Any>(0), () -> Any {
    override fun invoke() = WebViewRequestUtils()
}
