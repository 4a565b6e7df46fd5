/*
 * Lays out an optional icon followed by a text label in a horizontal row, keeping the icon at
 * child index 0 so it comes before the text.
 */
package rs.lib.mp.ui

import rs.lib.mp.ui.layout.HorizontalLayout
import rs.lib.mp.pixi.SubTextureImage
import scene.actors.LabelText

class IconTextRow(icon: SubTextureImage?, txt: LabelText) : LayoutContainer2(HorizontalLayout()) {

    private var icon: SubTextureImage? = null
    val textField = txt

    /**
     * The JVM rename avoids a clash with the getter of the textField property.
     */
    @JvmName("getTextFieldFn")
    fun getTextField(): LabelText = textField

    constructor(txt: LabelText) : this(null, txt)

    init {
        val layout = getLayout() as HorizontalLayout
        layout.verticalAlign = 2
        setIcon(icon)
        icon?.let { addChild(it) }
        addChild(txt)
    }

    /**
     * Does nothing for the same icon. Otherwise it swaps the old icon out, inserts the new one at
     * index 0, and reapplies the container's color transform.
     */
    fun setIcon(value:SubTextureImage?) {
        if (value == icon) return
        icon?.let { removeChild(it) }
        icon = value
        icon?.let { addChildAt(it, 0) }
        isColorTransformInvalid = true
        updateColorTransform()
        invalidate()
    }

    /**
     * Null is stored as an empty string.
     */
    fun setText(value: String?) {
        if (textField.text == value) return
        textField.text = value ?: ""

        invalidate()
    }

    fun setSpacing(spacing: Float) {
        val layout = getLayout() as HorizontalLayout
        layout.gap = spacing
    }

}
