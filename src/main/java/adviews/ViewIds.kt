package adviews

import platform.AppContext

/**
 * Ids of the views in a Yandex native ad layout (yandex_native_ad), found by name in the app's
 * resources; a name the layout does not declare gives 0, which finds no view.
 */
object ViewIds {
    val age get() = id("age")
    val body get() = id("body")
    val callToAction get() = id("call_to_action")
    val domain get() = id("domain")
    val favicon get() = id("favicon")
    val feedback get() = id("feedback")
    val icon get() = id("icon")
    val media get() = id("media")
    val price get() = id("price")
    val rating get() = id("rating")
    val reviewCount get() = id("review_count")
    val sponsored get() = id("sponsored")
    val title get() = id("title")
    val warning get() = id("warning")

    private fun id(name: String): Int {
        val context = AppContext.getContext()
        return context.resources.getIdentifier(name, "id", context.packageName)
    }
}
