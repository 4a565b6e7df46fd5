package egghunt

import app.landscape2.LandscapeView
import app.skin.TapListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.GlRenderStage
import rs.lib.mp.pixi.SubTextureImage
import weather2.WeatherStage
import yo.lib.mp.model.landscape.eggHunt.EggHuntModel

/**
 * An egg of the egg hunt hidden in a landscape's picture: shown while the game is on and the egg
 * is not found yet; a tap finds it (the game counts it) and it disappears.
 */
class EggView(val egg: EggHuntModel.Egg, renderer: GlRenderStage?) : DisplayObjectContainer() {
    /** The egg of the landscape shown in [view]. */
    constructor(egg: EggHuntModel.Egg, view: LandscapeView) : this(egg, view.context.engine) {
        egg.landscapeId = view.landscape.info?.id
    }

    private val tapListener = TapListener()
    private val modelListener: (Any?) -> Unit = { updateVisibility() }

    init {
        name = "egg" + egg.index
        WeatherStage.instance.requireTexturePool().getTextureRegion("egg")?.let { addChild(SubTextureImage(it)) }
        isInteractive = true
        tapListener.attach(this) { egg.find() }
        egg.model.onChange.add(modelListener)
        egg.model.onEnabledChange.add(modelListener)
        updateVisibility()
    }

    private fun updateVisibility() {
        isVisible = egg.model.isEnabled && !egg.isFound
    }

    @JvmName("setDistanceMetersValue")

    fun setDistanceMeters(value: Float) {
        distanceMeters = value
    }

    /** Places the egg at ([x], [y]) of [parent]; the caller adds it there. */
    fun place(parent: DisplayObjectContainer, x: Float, y: Float) {
        this.x = x
        this.y = y
    }

    fun placeIn(parent: DisplayObjectContainer, x: Float, y: Float) = place(parent, x, y)

    fun attachTo(parent: DisplayObjectContainer, x: Float, y: Float) = place(parent, x, y)

    @JvmName("setScaleValue")

    fun setScale(value: Float) {
        scale = value
    }

    override fun doDispose() {
        tapListener.detach()
        egg.model.onChange.remove(modelListener)
        egg.model.onEnabledChange.remove(modelListener)
        super.doDispose()
    }
}
