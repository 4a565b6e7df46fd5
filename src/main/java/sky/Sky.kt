package sky

import app.lightning.LighteningBox
import app.sky.SkyModel
import id.LandscapeContext
import landscape.clouds.CloudsPart
import rs.core.event.Event
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureAtlas

/**
 * The sky drawn over the landscape's background by its [model]: the clouds of the weather (from
 * [atlas]) and the storm's lightning. Its parts take the model's size and changes, are laid out
 * once a frame, and are active while the landscape plays.
 */
class Sky(val model: SkyModel, atlas: TextureAtlas) : DisplayObjectContainer() {
    val context: LandscapeContext get() = model.landscapeContext

    val parts = ArrayList<SkyPart>()

    private val modelListener: (Any?) -> Unit = { onModelChange(it as Event) }
    private val playListener: (Any?) -> Unit = { updateActive() }
    private val tickListener: (Any?) -> Unit = { parts.forEach { it.validate() } }

    init {
        name = "sky"
        addPart(CloudsPart(this, atlas))
        addPart(LighteningBox(this))
        model.eventDispatcher.add(modelListener)
        context.onPlayChange.add(playListener)
        context.engine.clock.onTick.add(tickListener)
        updateActive()
    }

    private fun addPart(part: SkyPart) {
        parts.add(part)
        addChild(part.container)
    }

    override fun doStageAdded() = parts.forEach { it.setOnStage(true) }

    override fun doStageRemoved() = parts.forEach { it.setOnStage(false) }

    private fun onModelChange(e: Event) {
        scaleX = model.scale
        scaleY = model.scale
        // Until the landscape's horizon is known, the sky spans the stage's height.
        val height = model.height.takeUnless { it.isNaN() } ?: ((stage?.height ?: 0) / model.scale)
        for (part in parts) {
            if (model.width > 0 && height > 0) part.setSize(model.width, height)
            part.onModelChanged(e)
        }
    }

    private fun updateActive() {
        parts.forEach { it.setActive(context.isPlay()) }
    }

    override fun doDispose() {
        model.eventDispatcher.remove(modelListener)
        context.onPlayChange.remove(playListener)
        context.engine.clock.onTick.remove(tickListener)
        parts.forEach { it.dispose() }
        super.doDispose()
    }
}
