/*
 * Shows lightning bolt sprites inside a sky part by reacting to lightning events. A
 * missing-texture event starts the atlas load. A flash-start event adds a sprite for the bolt,
 * keyed by its uin, and a finish event removes it. Flashes are ignored until the load has finished
 * without error. rescale sizes every stored sprite from the part's height plus the latest bolt's
 * scale, and setSubscribed attaches or detaches the listeners.
 */
package app.lightning

import sky.Sky
import sky.SkyPart
import storm.LighteningEvent
import rs.core.event.EventListener
import rs.core.severe
import rs.core.task.RsTask
import rs.core.task.TaskEvent
import rs.lib.mp.pixi.SubTextureImage
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureAtlasLoadTask
import time.units.AnimationNames

/**
 * Lightning box. A place where the lightning bolts are kept until they flash and disappear.
 */

class LighteningBox(sky: Sky) : SkyPart(sky) {
    /**
     * Set only by textureFinishListener after a successful load. hasAtlas tells whether that has
     * happened.
     */
    private lateinit var atlas: TextureAtlas
    private var lighteningIndex = 0
    /**
     * Once set, this task is kept even after a failed load, so loadTexture returns it again rather
     * than starting another load.
     */
    private var texture: TextureAtlasLoadTask? = null
    /**
     * Holds only the latest bolt's scale, which rescale adds to every stored sprite.
     */
    private var scale = 0f
    private val boltToLightening = HashMap<String, BodySprite>()

    private val textureMissingListener: EventListener<LighteningEvent> = EventListener { event: LighteningEvent ->
        if (texture == null) {
            loadTexture()
        }
    }


    private val boltFlashStartListener: EventListener<LighteningEvent> = EventListener { event: LighteningEvent ->
        if (texture == null || (texture ?: error("Required value was null.")).isRunning || (texture ?: error("Required value was null.")).error != null) return@EventListener
        val bolt = event.bolt
        val atlas = atlas
        // An explicit bolt index wins, and -1 falls back to the rotating counter. The frame name
        // uses index + 1, so index 0 selects frame 1.
        val index = if (bolt.index != -1) bolt.index else lighteningIndex
        var region = atlas.getTextureRegion("lightening_" + AnimationNames.formatIndex(index + 1))
        var texture = SubTextureImage(region)
        lighteningIndex++
        if (lighteningIndex == 7) lighteningIndex = 0
        val lightening = BodySprite(texture)
        // The check looks up bolt.uin, the key the map uses, and takes any sprite already stored
        // for it off the screen.
        val previous = boltToLightening[bolt.uin]
        if (previous != null) {
            severe("LighteningBox.onBoltFlashStart(), boltToLightening map item is already reserved")
            if (previous.parent != null) removeChild(previous)
        }
        boltToLightening[bolt.uin] = lightening
        addChild(lightening)
        // Centers the unscaled image at (column + 1) * width / 2. With width 800 and image width
        // 100, column 0 gives x = 350 and column 1 gives x = 750.
        lightening.x = (bolt.column + 1) * width / 2 - texture.width / 2
        scale = bolt.scale
        invalidate()
    }


    private val boltFinishListener: EventListener<LighteningEvent> = EventListener { event: LighteningEvent ->
        if (texture == null) {
            return@EventListener
        }
        val bolt = event.bolt
        val lightening = boltToLightening[bolt.uin]
        if (lightening != null) {
            if (lightening.parent != null) {
                removeChild(lightening)
            } else {
                severe("LighteningBox.onBoltFinish(), lightening parent not found, uin=" + bolt.uin)
            }
            // The entry is dropped even when its sprite was already detached, so the uin can be
            // reused.
            boltToLightening.remove(bolt.uin)
        }
    }


    private val textureTickListener: EventListener<LighteningEvent> = EventListener { event: LighteningEvent ->
        this.texture
    }

    private val textureFinishListener: RsTask.FinishListener =RsTask.FinishListener { event: TaskEvent ->
        val task = texture ?: error("Required value was null.")
        if (task.error != null) {
            severe("LighteningBox texture load error...\n${task.error}")
        } else {
            val atlas = task.requireAtlas()
            this.atlas = atlas
        }
    }

    companion object

    /**
     * Unlike the flash listener, this passes the index to the frame name unchanged. atlas must be
     * loaded first, so check hasAtlas, or the lateinit read throws.
     */
    fun createLightening(index: Int): BodySprite {
        val atlas = atlas
        val region = atlas.getTextureRegion("lightening_" + AnimationNames.formatIndex(index))
        val texture = SubTextureImage(region)
        val lightening = BodySprite(texture)
        return lightening
    }

    fun hasAtlas(): Boolean {
        return this::atlas.isInitialized
    }

    fun loadTexture(): TextureAtlasLoadTask {
        val texture = texture
        if (texture != null) return texture
        // Throws if the sky has no stage yet.
        val renderer = sky.stage?.renderer ?: error("Required value was null.")
        val task = TextureAtlasLoadTask(renderer, "landscape/sky/lightening", 2)
        this.texture = task
        // The callback is attached before start() so it is in place when the task finishes.
        task.onFinishCallback = textureFinishListener
        task.start()
        return task
    }

    override fun setSubscribed(value: Boolean) {
        val events = skyModel.context.lightning
        if (value) {
            events.onTextureMissing.add(textureMissingListener)
            events.onBoltFlashStart.add(boltFlashStartListener)
            events.onBoltFinish.add(boltFinishListener)
            events.onTextureTick.add(textureTickListener)
            // Take the lightening sprites still attached off the screen
            for (key in boltToLightening.keys) {
                val item = boltToLightening[key] ?: error("Required value was null.")
                if (item.parent != null) {
                    removeChild(item)
                }
            }
        } else {
            events.onTextureMissing.remove(textureMissingListener)
            events.onBoltFlashStart.remove(boltFlashStartListener)
            events.onBoltFinish.remove(boltFinishListener)
            events.onTextureTick.remove(textureTickListener)
        }
    }

    override fun rescale() {
        for (key in boltToLightening.keys) {
            val item = boltToLightening[key] ?: error("Required value was null.")
            // For example, height 500, body height 1000 and bolt scale 0.2 give 525 / 1000 + 0.2 =
            // 0.725. The y offset of -0.1 * body height uses the unscaled height.
            val scale = (height + 0.05f * height) / item.body.height + scale
            item.scaleX = scale
            item.scaleY = scale
            item.y = -0.1f * item.body.height
        }
    }
}
