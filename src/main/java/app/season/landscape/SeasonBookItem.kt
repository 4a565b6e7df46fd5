/*
 * Base for season book parts that are not attached on the sprite. Subclasses redraw in refreshView
 * whenever the model or visuals change while attached, and read their text through displayText.
 */
package app.season.landscape

import app.landscape2.LandscapePart
import rs.core.severe
import scene.UpdateDelta
import text.TextResolver

abstract class SeasonBookItem(name: String, secondName: String? = null) : LandscapePart(name, secondName) {
    @JvmField
    protected var fallbackText: String? = null

    private var textOverride: String? = null

    @JvmField
    var assetName: String? = null

    init {
        attachesOnSprite = false
    }


    private fun refresh3() {
        refreshView()
    }

    protected abstract fun refreshView()

    private fun resolveText(text: String): String {
        val locale = landscape.textKey()
        // Falls back to the raw text when the landscape has no text key or the resolver returns
        // null.
        return if (locale != null) TextResolver.resolve(TextResolver.locale, locale, text) ?: text else text
    }

    override fun onUpdate(delta: UpdateDelta) {
        if (!attached) {
            severe("SeasonBook, model change event when not attached")
            return
        }
        if (!delta.modelChanged && !delta.visualChanged) {
            return
        }
        refresh3()
    }

    val assetUrl: String?
        get() = assetName?.let { "assets://$it" }

    protected fun displayText(): String {
        // A non-null override set through setTextOverride wins over the resolved model title.
        return resolveText(context2.model.header.title()).let { textOverride ?: it }
    }

    fun setTextOverride(s: String?) {
        textOverride = s
    }
}
