package app.street.symbols

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.PointerEvent
import rs.lib.mp.pixi.colorTransform
import street.StreetLife
import symbol.StreetSymbol

/**
 * A car of the street (a school bus, a taxi, a bug): its art placed by width, height, scale and
 * position, its body coloured by [color] (-1: not chosen yet) and lit by the landscape's light;
 * a tap makes it react with a sound.
 */
abstract class StreetObject(streetLife: StreetLife, symbolName: String) : StreetSymbol(streetLife, symbolName, 0.35f) {
    /** The car bodies (symbol names) it may take, and the skins it shows. */
    var slotNames: Array<String> = emptyArray()
    var skins: Array<String> = emptyArray()
    var lightTransform = FloatArray(20)
    var darkTransform = FloatArray(20)
    private var artHeight = 0f

    override var color: Int = -1
        set(value) {
            field = value
            if (value != -1) (getContainer().getChildByNameOrNull("cabin") as? DisplayObjectContainer)
                ?.getChildByNameOrNull("body")?.let { it.color = value }
        }

    @JvmName("setHeightFn")
    fun setHeight(value: Float) {
        artHeight = value
        height = value
    }

    /** The art's scale within the car. */
    fun setScale(x: Float, y: Float) {
        getContainer().scaleX = x
        getContainer().scaleY = y
    }

    /** Where the art's origin lies from the car's. */
    fun setPosition(x: Float, y: Float) {
        getContainer().x = x
        getContainer().y = y
    }

    override fun onInit() {
        super.onInit()
        initAppearance()
        updateLights()
    }

    protected open fun initAppearance() {}

    /** The light of the landscape at the street's distance on its lit parts, darker on those in the shade. */
    open fun updateLights() {
        context.updateColorTransform(lightTransform, streetLife.distance, "light")
        context.updateColorTransform(darkTransform, streetLife.distance, "dark")
        applyColorTransform(getContainer().getChildByNameOrNull("cabin") ?: getContainer())
    }

    protected open fun applyColorTransform(dob: DisplayObject) {
        (dob as? DisplayObjectContainer)?.getChildByNameOrNull("body")?.colorTransform = lightTransform
    }

    protected open fun playReaction() {}

    fun playSound(name: String, volume: Float) {
        context.soundManager?.play("core/$name", volume, getSoundPan())
    }

    override fun doTap(e: PointerEvent) {
        super.doTap(e)
        playReaction()
    }

    override fun tick(dt: Long) {
        super.tick(dt)
        if (isDisposed) return
        updateMovement(dt.toFloat(), speed, movementFactor)
        updateTime(dt.toFloat())
    }
}
