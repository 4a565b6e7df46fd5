/*
 * Draws a speech balloon: a body sized to this control and a pointer image set on its top edge or,
 * flipped, just below its bottom edge. The align and pointerX setters store a new value and re-run
 * updateLayout only when it differs, and color is passed to both parts.
 */
package rs.lib.mp.ui

import kotlin.math.max
import kotlin.math.min
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.SubTextureImage
import app.hud.Control

class BalloonSkin(pointer: SubTextureImage, body: DisplayObject) : Control() {
    private val body: DisplayObject
    fun getPointer(): SubTextureImage {
        return pointer
    }

    private val pointer: SubTextureImage
    private var align = 4

    fun setAlign(value: Int) {
        if (align == value) return
        align = value
        updateLayout()
    }
    override var color: Int
        get() = super.color
        set(value) {
            body.color = value
            pointer.setColorLight(value)
        }

    private var pointerX = Float.NaN

    fun setPointerX(value: Float) {
        if (pointerX == value) return
        pointerX = value
        updateLayout()
    }

    /**
     * Nothing is placed while width is NaN. An align other than 3 or 4 throws. With pointerX unset
     * the pointer is centred, so width 100 and pointer 20 give x = 40.
     */
    override fun updateLayout() {
        if (width.isNaN()) return
        when (align) {
            // balloon below the target, pointer on top
            4 -> {
                pointer.scaleY = 1f
                pointer.y = -pointer.height
            }

            // balloon above the target, pointer flipped to the bottom
            3 -> {
                pointer.scaleY = -1f
                // With scaleY -1 the image extends upward from y, so it fills height to height +
                // pointer.height.
                pointer.y = height + pointer.height
            }

            else -> throw Error("Unexpected align=$align")
        }

        val x = if (pointerX.isNaN()) {
            width / 2 - pointer.width / 2
        } else {
            // pointerX is clamped to [pointer.width / 2, width - pointer.width / 2] and taken as the
            // pointer's centre; e.g. width 100, pointer 20, pointerX 95 gives x = 80.
            max(min(pointerX, width - pointer.width / 2), pointer.width / 2) - pointer.width / 2
        }
        pointer.x = x

        DisplayUtil.setSize(body, width, height)
    }

    /**
     * The pointer is added after the body, so it comes later in child order.
     */
    init {
        this.pointer = pointer
        this.body = body
        addChild(body)
        addChild(this.pointer)
    }
}
