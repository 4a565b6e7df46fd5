package sky

import app.sky.SkyModel
import id.LandscapeContext
import rs.core.event.Event
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * A layer of the [sky] (clouds, lightning) shown in its [container], sized to the sky: it is laid out ([validateContent])
 * after [invalidate] on the sky's next frame, told of the sky model's changes
 * ([onModelChanged]), subscribed to what it shows while on stage ([setSubscribed]), and active
 * while on stage and the landscape plays ([onActiveChanged]).
 */
open class SkyPart(val sky: Sky) {
    val container = DisplayObjectContainer()

    val context: LandscapeContext get() = sky.context

    var x: Float
        get() = container.x
        set(value) {
            container.x = value
        }

    fun addChild(child: DisplayObject) = container.addChild(child)

    fun removeChild(child: DisplayObject) = container.removeChild(child)

    val skyModel: SkyModel get() = sky.model

    var width = 0f
        private set
    var height = 0f
        private set

    private var valid = true
    private var onStageVisible = false
    private var active = false

    fun getModel(): SkyModel = skyModel

    fun setSize(width: Float, height: Float) {
        if (this.width == width && this.height == height) return
        this.width = width
        this.height = height
        invalidate()
    }

    fun invalidate() {
        valid = false
    }

    /** Lays the part out if it was invalidated. */
    fun validate() {
        if (valid) return
        valid = true
        validateContent()
    }

    protected open fun validateContent() {
        rescale()
    }

    open fun rescale() {}

    open fun isOnStageVisible(): Boolean = onStageVisible

    open fun setOnStageVisible(value: Boolean) {
        onStageVisible = value
    }

    fun isActive(): Boolean = active

    fun setActive(value: Boolean) {
        if (active == value) return
        active = value
        onActiveChanged(value)
    }

    protected open fun onActiveChanged(value: Boolean) {}

    open fun onModelChanged(e: Event) {}

    open fun setSubscribed(value: Boolean) {}

    /** The sky shows the part ([value]) or no longer does. */
    fun setOnStage(value: Boolean) {
        setSubscribed(value)
        setOnStageVisible(value)
    }

    protected open fun doDispose() {}

    fun dispose() {
        setOnStage(false)
        doDispose()
        container.dispose()
    }
}
