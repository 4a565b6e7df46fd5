/*
 * Tints a four-slot SubTextureImage for the current light and season. The image is either the
 * sprite itself or its child named "content". Two color transforms are built from the context, one
 * at distance spreadRight and one at spreadLeft, and each is written into two of the image's
 * slots. The season key is "snow" only when snowEnabled is set and the season is winter, and
 * "ground" otherwise.
 */
package app.season.landscape

import app.landscape2.LandscapePart
import color.ColorTransformUtils
import scene.UpdateDelta
import rs.core.severe
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.SubTextureImage

class SeasonalImageUpdater(
    name: String,
    private var spreadLeft:Float,
    private var spreadRight:Float,
) : LandscapePart(name) {

    /**
     * Only has an effect in winter.
     */
    var snowEnabled = false
    private var layout = 1

    init {
        distance = spreadRight
    }

    private fun updateImageFrames() {
        val context = context
        val dob = this.sprite
        var image: SubTextureImage?
        if (dob !is SubTextureImage) {
            image = (dob as DisplayObjectContainer).getChildByNameOrNull("content") as SubTextureImage?
        } else {
            if (dob !is SubTextureImage) {
                severe("unexpected dob type")
            }
            image = dob as SubTextureImage
        }
        // Without a usable image, the problem is logged with severe and no slot is changed.
        if (image == null) {
            val msg = "dob is not Image, dob=" + dob
            severe(msg)
            if (dob != null) {
                val name = dob.name
                severe("dob name=" + name)
            }
            return
        }

        val seasonId = context.seasonId
        var season = "ground"
        if (this.snowEnabled && seasonId == "winter") {
            season = "snow"
        }
        val tr1 = ColorTransformUtils.create()
        context.updateColorTransform(tr1, this.spreadRight, season)
        // With layout 1, slots 0 and 1 take the spreadRight transform and slots 2 and 3 take
        // spreadLeft. Otherwise slots 0 and 3 take spreadRight and slots 1 and 2 take spreadLeft.
        if (this.layout == 1) {
            image.setColorTransformSlot(0, tr1)
            image.setColorTransformSlot(1, tr1)
        } else {
            image.setColorTransformSlot(0, tr1)
            image.setColorTransformSlot(3, tr1)
        }
        context.updateColorTransform(tr1, this.spreadLeft, season)
        if (this.layout == 1) {
            image.setColorTransformSlot(2, tr1)
            image.setColorTransformSlot(3, tr1)
        } else {
            image.setColorTransformSlot(1, tr1)
            image.setColorTransformSlot(2, tr1)
        }
    }

    /**
     * Without a sprite there is nothing to tint.
     */
    override fun onAttach() {
        if (sprite == null) {
            return
        }
        this.updateImageFrames()
    }

    override fun onDetach() {
    }

    override fun onUpdate(delta: UpdateDelta) {
        if (!delta.all && !delta.light) {
            return
        }
        this.updateImageFrames()
    }
}
