/*
 * Keeps a landscape part's sprite tinted for its distance and faded by the light. The context
 * fills the sprite's color transform, and the light color's alpha, after interpolation, sets the
 * sprite's opacity. This runs on attach and again only when the model or state changes.
 */
package app.season.landscape

import color.ColorTransform
import color.ColorUtil
import app.landscape2.LandscapePart
import rs.lib.mp.pixi.DisplayObjectContainer
import scene.UpdateDelta
import util.Interpolator

/**
 * Landscape part tinted for its distance, faded by the alpha of the light color.
 */
class AlphaTintedItem(name: String, distance: Float) : LandscapePart(name) {
    private val colorTransform = ColorTransform()

    init {
        setDistance(distance)
    }

    override fun onAttach() {
        applyTint()
        val sprite = this.sprite as DisplayObjectContainer
        sprite.setInteractive(false)
    }

    override fun onDetach() {
    }

    override fun onUpdate(delta: UpdateDelta) {
        if (!delta.modelChanged && !delta.stateChanged) return
        applyTint()
    }

    private fun applyTint() {
        val context = context2
        val requireSprite = requireSprite()
        context.applyTransform(requireSprite.requestColorTransform(), distance2)
        requireSprite.applyColorTransform()
        ColorUtil.computeTransform(context.light.color(), colorTransform)
        // The interpolated value is scaled by 0.72 below, so the sprite's alpha is 72 percent of
        // it; a t of 1 gives 0.72.
        val t = Interpolator.interpolate(colorTransform.alpha(), 0.7f, 0.4f, 1f, 0f)
        requireSprite.setAlpha(t * 0.72f)
    }
}
