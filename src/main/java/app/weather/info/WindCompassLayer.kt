/*
 * Positions the wind readouts inside a single control. A large speed label sits on the left,
 * followed by an arrow and a direction label on the top line, with a second label underneath. The
 * whole block is right-aligned to the control's width. The owning widget sets texts, visibility
 * and angle through the public fields. onUpdate then places only the visible children, floors
 * their coordinates to whole pixels and sets the height to 34 times the DPI scale.
 */
package app.weather.info

import app.hud.Control
import app.indicators.ArrowImage
import scene.actors.LabelText
import scene.actors.TextFieldFactory
import weather2.WeatherStage
import kotlin.math.PI
import kotlin.math.floor

class WindCompassLayer(inspector: Inspector) : Control() {
    val speedIcon: LabelText
    val directionIcon: LabelText
    val gustIcon: LabelText
    val arrow: ArrowImage

    init {
        // Speed uses the large font style; direction and gust use the normal style with align 0.
        speedIcon = TextFieldFactory.create(inspector.getLargeFontStyle())
        addChild(speedIcon)

        var directionIconLocal = TextFieldFactory.create(inspector.getFontStyle())
        directionIconLocal.align = 0
        directionIcon = directionIconLocal
        addChild(directionIcon)

        var gustIconLocal = TextFieldFactory.create(inspector.getFontStyle())
        gustIconLocal.align = 0
        gustIcon = gustIconLocal
        addChild(gustIcon)

        val icon = WeatherStage.getInstance().getIconAtlas().createImage("arrow1")
        icon.setMode(2)
        arrow = ArrowImage(icon)
        // The arrow starts at 30 degrees (about 0.52 radians) until an owner sets another angle.
        arrow.setAngle((30 * PI / 180).toFloat())
        addChild(arrow)
    }

    override fun onUpdate() {
        val weatherStage = this.requireStage()
        val scale = weatherStage.getUiManager().getDpiScale()

        val speedIconWidth = if (speedIcon.isVisible()) speedIcon.getWidth() else 0f
        
        var directionIconWidth = 0f
        if (directionIcon.isVisible()) {
            // The direction column is at least 24 times scale wide. A visible arrow adds its own
            // width plus a 3 times scale gap.
            directionIconWidth = Math.max(directionIcon.getWidth(), 24 * scale)
            if (arrow.isVisible()) {
                directionIconWidth += 3 * scale + arrow.getWidth()
            }
        }
        
        val gustIconWidth = if (gustIcon.isVisible()) gustIcon.getWidth() else 0f

        // Content is aligned to the right edge
        var x = width - (speedIconWidth + (3 * scale) + Math.max(directionIconWidth, gustIconWidth))
        var y = 0f

        speedIcon.run {
            if (isVisible()) {
                setX(floor(x.toDouble()).toFloat())
                setY(floor(y.toDouble()).toFloat())
                x += getWidth() + 2 * scale
            }
        }

        // The arrow and direction line start one scale unit below the top of the speed label.
        y += scale
        arrow.run {
            if (isVisible()) {
                // The arrow gets one scale unit of space before it and two after it.
                x += scale
                setX(floor(x.toDouble()).toFloat())
                x += getWidth() + scale + scale
                setY(floor(y.toDouble()).toFloat())
            }
        }

        directionIcon.run {
            if (isVisible()) {
                setX(floor(x.toDouble()).toFloat())
                setY(floor(y.toDouble()).toFloat())
                // y moves past the direction label so the gust label is placed below it.
                y += getHeight()
            }
        }

        if (speedIcon.isVisible()) {
            // With speed visible, the gust label moves back to just after the speed label. When
            // speed is hidden, x stays where the arrow left it.
            x = speedIcon.getX() + speedIcon.getWidth() + (3 * scale)
        }

        gustIcon.run {
            if (isVisible()) {
                setX(floor(x.toDouble()).toFloat())
                setY(floor(y.toDouble()).toFloat())
                y += getHeight()
            }
        }

        // The height is fixed and does not depend on which labels are visible.
        setHeight(34 * scale)
    }
}
