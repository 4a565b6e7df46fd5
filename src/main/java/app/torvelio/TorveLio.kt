/*
 * Landscape part that draws a sign with a garland and a text label showing the location name. The
 * label is placed in the container next to its "body" child. updateLabel fits the name: it scales
 * the text from the font size and pixels per meter, splits it into at most two lines, shrinks the
 * font according to the widest line, centers it at a fixed point, and then recolors. A full update
 * redoes the label, while a light-only update just recolors the body, the label and the optional
 * snow using a landscape color transform at distance 1200.
 */
package app.torvelio

import app.landscape2.LandscapePart
import color.ColorTransformUtils
import garland.GarlandObject
import id.LandscapeContext
import scene.UpdateDelta
import rs.lib.mp.pixi.DisplayObject
import scene.actors.LabelText
import scene.actors.TextFieldFactory

class TorveLio : LandscapePart("torveLio") {
    private lateinit var body: DisplayObject
    private var snow: DisplayObject? = null
    private lateinit var txt: LabelText
    private val colorTransform = ColorTransformUtils.create()

    init {
        val garland = GarlandObject("garland")
        garland.setDistance(1200f)
        garland.setColorCount(4)
        garland.brightness = 0.5f
        add(garland)
    }

    override fun onAttach() {
        body = getContainer().getChildByName("body")
        snow = getContainer().getChildByNameOrNull("snow")
        // checkNotNull throws if the context has no font style, so attaching needs one.
        txt = TextFieldFactory.create(checkNotNull(getContext().fontStyle))
        txt.setName("label")
        txt.setMultColor(0)
        txt.setAlignment(2)
        getContainer().addChild(txt)
        this.updateLabel()
    }

    private fun updateLabel() {
        val labelText = getContext().getLocation().getInfo().getName()
        txt.setText(labelText)
        val labelTextWidth = txt.getStyle().getFontSize()
        // Makes one font-size unit span 12 meters; for example, font size 24 with 2 pixels per
        // meter gives a scale of 1.
        val labelScale = 12 * getPixelsPerMeter() / labelTextWidth

        txt.setText(labelText)
        txt.setScaleX(labelScale)
        txt.setScaleY(labelScale)
        // This width matters only when the name has neither a space nor a dash.
        val labelWidth = (txt.getWidth() * labelScale).toInt()

        // split the text into two lines at a space, after a dash or in the middle when it is too wide
        val parts = ArrayList<String>()
        val space = labelText.indexOf(" ")

        // Splits at the first space only, so "Ab Cd Ef" becomes "Ab" and "Cd Ef".
        if (space != -1) {
            parts.add(labelText.substring(0, space))
            parts.add(labelText.substring(space + 1))
        } else {
            val dash = labelText.indexOf("-")
            if (dash != -1) {
                // The dash stays at the end of the first line: "Ab-Cd" becomes "Ab-" and "Cd".
                parts.add(labelText.substring(0, dash + 1))
                parts.add(labelText.substring(dash + 1))
            } else {
                if (labelWidth > 62 * getPixelsPerMeter()) {
                    // A 9-character name splits at index 4, giving lines of 4 and 5 characters.
                    val pos: Int = (labelText.length / 2f).toInt()
                    parts.add(labelText.substring(0, pos))
                    parts.add(labelText.substring(pos))
                } else {
                    parts.add(labelText)
                }
            }
        }

        var partText = ""
        var optimalWidth = 0

        // Each line is measured on its own, so the widest line, not the joined text, decides the
        // font size.
        for (i in parts.indices) {
            if (i != 0) partText += "\n"
            val part: String = parts[i]
            txt.setText(part)
            val width = (txt.getWidth() * labelScale).toInt()
            if (width > optimalWidth) optimalWidth = width
            partText += part
        }

        // The checks are cumulative and the last one that matches wins; for example, a width of 55
        // meters in pixels gives 10.
        var fontSize: Int = 14
        if (optimalWidth > 36 * getPixelsPerMeter()) fontSize = 12
        if (optimalWidth > 50 * getPixelsPerMeter()) fontSize = 10
        if (optimalWidth > 60 * getPixelsPerMeter()) fontSize = 8
        if (optimalWidth > 120 * getPixelsPerMeter()) fontSize = 4

        // Size 14 keeps labelScale unchanged, while size 10 scales it by 10/14.
        val fontScale = labelScale * fontSize / 14f
        txt.setScaleX(fontScale)
        txt.setScaleY(fontScale)

        val labelX = 40 * getPixelsPerMeter()
        val labelY = 43 * getPixelsPerMeter()
        txt.setText(partText)
        // Centers the final multi-line text on the point 40 m, 43 m.
        txt.setX(labelX - txt.getWidth() * fontScale / 2f)
        txt.setY(labelY - txt.getHeight() * fontScale / 2f)

        this.applyColors()
    }

    override fun onDetach() {
        getContainer().removeChild(txt)
    }

    override fun onUpdate(delta: UpdateDelta) {
        if (delta.all) {
            this.updateLabel()
        } else if (delta.light) {
            this.applyColors()
        }
    }

    private fun applyColors() {
        LandscapeContext.updateColorTransform(getContext(), colorTransform, 1200f)
        body.setColorTransform(colorTransform)

        LandscapeContext.updateColorTransform(getContext(), colorTransform, 1200f)
        val transform: FloatArray = txt.requestColorTransform()
        // Setting the color to 0 and then concatenating the landscape transform tints the label
        // with the same lighting as the body.
        ColorTransformUtils.setColor(transform, 0)
        ColorTransformUtils.concat(transform, colorTransform)
        txt.applyColorTransform()
        txt.setAlpha(0.4f)

        // This runs only when the container had a "snow" child at attach time, and it uses the
        // transform's "snow" variant.
        snow?.let {
            LandscapeContext.updateColorTransform(getContext(), colorTransform, 1200f, "snow")
            it.setColorTransform(colorTransform)
        }
    }

    companion object
}
