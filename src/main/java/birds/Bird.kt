package birds

import rs.core.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.SubTextureImage
import rs.lib.mp.pixi.TextureRegion
import time.Timer
import kotlin.random.Random

/** A flock of small birds crossing the landscape, scattered around the flock point, flapping through the frames at speed px/s. */
class Bird(private val frames: Array<TextureRegion>) : DisplayObjectContainer() {
    var spreadX = 0f
    var spreadY = 0f
    var speed = 0f

    private var rangeWidth = 0f
    private var rangeShiftY = 0f
    private val images = ArrayList<SubTextureImage>()
    private var elapsedMs = 0L
    private var timer: Timer? = null

    private val tickListener = EventListener<Any?> { _ ->
        timer?.let { tick(it.deltaMs) }
    }

    /** The flock is named after its species. */
    fun setType(type: String) {
        name = type
    }

    fun setCount(count: Int) {
        while (images.size > count) {
            removeChild(images.removeAt(images.size - 1))
        }
        while (images.size < count) {
            val image = SubTextureImage(frames[images.size % frames.size])
            scatter(image)
            images.add(image)
            addChild(image)
        }
    }

    fun setRange(width: Float, shiftY: Float) {
        rangeWidth = width
        rangeShiftY = shiftY
    }

    /** Scatters the birds anew around the flock's point. */
    fun reset() {
        elapsedMs = 0L
        images.forEach { scatter(it) }
    }

    private fun scatter(image: SubTextureImage) {
        image.x = (Random.nextFloat() - 0.5f) * spreadX
        image.y = (Random.nextFloat() - 0.5f) * spreadY
    }

    fun setPlay(play: Boolean) {
        if (play == (timer != null)) return
        if (play) {
            val t = Timer(FRAME_MS)
            t.onTick.add(tickListener)
            t.start()
            timer = t
        } else {
            timer?.let {
                it.stop()
                it.onTick.remove(tickListener)
            }
            timer = null
        }
    }

    private fun tick(deltaMs: Long) {
        elapsedMs += deltaMs
        val dx = speed * deltaMs / 1000f
        for (i in images.indices) {
            val image = images[i]
            image.x += dx
            if (rangeWidth > 0f && x + image.x > rangeWidth) {
                image.x -= rangeWidth + spreadX
                image.y = (Random.nextFloat() - 0.5f) * spreadY + (Random.nextFloat() - 0.5f) * rangeShiftY
            }
            // Each bird flaps a frame ahead of the one before, so the flock does not beat in step.
            image.setSubTexture(frames[((elapsedMs / FLAP_FRAME_MS).toInt() + i) % frames.size])
        }
    }

    override fun dispose() {
        setPlay(false)
        super.dispose()
    }

    private companion object {
        const val FRAME_MS = 16L
        const val FLAP_FRAME_MS = 80L
    }
}
