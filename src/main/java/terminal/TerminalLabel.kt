/*
 * Draws the world terminal's text as a label created when the part attaches and placed in meter
 * coordinates scaled by pixelsPerMeter. It is refreshed on full updates and location changes.
 */
package terminal

import scene.UpdateDelta
import app.landscape2.LandscapePart
import scene.actors.LabelText
import scene.actors.TextFieldFactory

class TerminalLabel() : LandscapePart() {
    private lateinit var txt: LabelText

    private fun updateLabel() {
        // Calls before attach are skipped, and onAttach creates txt before its first call.
        if (!attached) return
        val text = context.world.terminal.text
        val pixelsPerMeter = this.pixelsPerMeter
        txt.setText(text)
        val yellowX = 403f * pixelsPerMeter
        // Centers the text on x = 403 m. With pixelsPerMeter 2, width 100 and scale 0.5 this gives
        // 806 − 25 = 781.
        txt.x = yellowX - txt.width * txt.scaleX / 2f
        val yellowY = 70f * pixelsPerMeter
        // The text's bottom edge sits at y = 70 m.
        txt.y = yellowY - txt.height * txt.scaleY
        onLayoutChanged()
    }

    private fun onLayoutChanged() {
    }

    override fun onAttach() {
        val event = checkNotNull(context.event)
        txt = TextFieldFactory.create(event!!)
        txt.setName("label_mc")
        // With pixelsPerMeter 2 and baseScale 4 the scale is 18 × 2 / 4 = 9.
        val scale = 18 * this.pixelsPerMeter / event!!.baseScale.toFloat()
        txt.align = 2
        txt.setScaleX(scale)
        txt.setScaleY(scale)
        getContainer().addChild(txt)
        updateLabel()
    }

    override fun onDispose() {
    }

    override fun onUpdate(delta: UpdateDelta) {
        if (delta.allChanged || delta.moment?.locationDelta != null) {
            updateLabel()
            // Returning skips the layout branch, because updateLabel already calls
            // onLayoutChanged.
            return
        }
        if (delta.layoutChanged) {
            onLayoutChanged()
        }
    }

}
