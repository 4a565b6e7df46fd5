/*
 * Draws a row of crumb images and swaps one for a separate selected image at the selected index.
 * The setters store values and call invalidate. onUpdate then keeps a pool of crumbCount - 1 plain
 * images, adding or removing them as needed. It places the crumbs 16 * scale apart, centred
 * horizontally. Finally it sizes the bar to the selected image and dims it when the world is
 * disabled.
 */
package crumbs

import app.hud.Control
import rs.lib.mp.pixi.SubTextureImage
import rs.lib.mp.pixi.TextureRegion
import kotlin.math.floor

class CrumbBar : Control() {
    private var crumbCount = 0

    private var crumbTexture: TextureRegion? = null

    /**
     * Must be set through setSelectedSubTexture before an update with two or more crumbs and a
     * valid index, or reading it throws.
     */
    private lateinit var selectedCrumb: SubTextureImage

    private var selectedIndex = 0

    private val crumbs = ArrayList<SubTextureImage>()

    private var styleId = "CrumbBar"

    override val styleName: String get() = styleId

    override fun onUpdate() {
        val scale = requireStage().touchSystem.scale
        val k = 16 * scale
        val textureRegion = crumbTexture ?: return

        var crumbsToCreate = crumbs.size
        // Trims the pool from its end down to crumbCount - 1 images. For example, with 5 pooled
        // images and a count of 3, it removes the last 3 and leaves 2.
        if (crumbCount != 0 && crumbCount - 1 < crumbs.size) {
            for (j in crumbCount - 1 until crumbsToCreate) {
                val removedCrumb = crumbs.removeAt(crumbsToCreate - 1)
                crumbsToCreate--
                removeChild(removedCrumb)
            }
        }
        if (crumbCount <= 1) return
        if (crumbCount - 1 > crumbsToCreate) {
            for (j in crumbsToCreate until crumbCount - 1) {
                val image = SubTextureImage(textureRegion)
                crumbs.add(image)
                addChild(image)
                crumbsToCreate++
            }
        }
        if (selectedIndex >= crumbCount) return
        if (selectedCrumb.parent == null) {
            addChild(selectedCrumb)
        }

        var crumbIndex = 0
        val minY = 4 * scale

        // Pooled images fill every slot except the selected one, in order, so crumbIndex ends at
        // crumbCount - 1.
        for (i in 0 until crumbCount) {
            val item: SubTextureImage =
                if (selectedIndex == i) {
                    selectedCrumb
                } else {
                    crumbs[crumbIndex++]
                }
            // crumbCount / 2.0 keeps the half step. With width 100, scale 1 and count 4, the centres
            // are 26, 42, 58 and 74.
            val x = width / 2 + (i - crumbCount / 2.0 + 0.5) * k
            item.x = floor(x - item.width / 2).toFloat()
            // Centres every image vertically on 4 * scale.
            item.y = floor((minY - item.height / 2).toDouble()).toFloat()
        }
        updateSize(width, minY + selectedCrumb.height + 2, false)

        alpha = if (isWorldEnabled) 1.0f else 0.5f
    }

    fun setCrumbCount(value: Int) {
        // An unchanged value returns early without invalidating, so no relayout happens.
        if (this.crumbCount == value) return
        this.crumbCount = value
        invalidate()
    }

    fun setCrumbTexture(crumb: TextureRegion?) {
        this.crumbTexture = crumb
        invalidate()
    }

    fun setSelectedSubTexture(subTexture: TextureRegion) {
        this.selectedCrumb = SubTextureImage(subTexture)
        invalidate()
    }

    fun setSelectedIndex(value: Int) {
        if (this.selectedIndex == value) return
        this.selectedIndex = value
        invalidate()
    }

    companion object
}
