/*
 * Runs a twinkling spark animation inside a box. Sprites from the default texture atlas appear at
 * random spots, and each one fades in and out while it grows over durationMs. start hooks
 * tickListener to the engine ticker and seeds one spark. Each tick advances every spark's
 * progress, which is kept in its data field, and adds sparks one at a time up to maxSparks. When
 * initialDelay is set, the remainingTime countdown ends spawning and recycling near the end, then
 * calls stop, which unhooks the ticker and detaches the box.
 */
package app.indicators

import app.skin.LayoutBox
import id.LandscapeContext
import rs.core.event.EventListener
import rs.core.log
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Sprite
import time.Ticker
import weather2.WeatherStage
import kotlin.math.abs
import kotlin.random.Random

class SparkEffect(val landscapeContext: LandscapeContext) : LayoutBox() {
    private lateinit var ticker: Ticker
    private var started = false
    lateinit var sparkSymbol: String

    /**
     * minimum delay before making sparks vanish
     */
    public var initialDelay: Long = -1

    /**
     * spark animation duration
     */
    public val durationMs: Long = 3000

    /**
     * period over which maxSparks sparks are spawned
     */
    public val intervalMs: Long = 1000

    public var maxAlpha = 0.45f
        get() = field
        set(value) {
            field = value
        }

    /**
     * maximum number of sparks on screen
     */
    public var maxSparks = 10
        get() = field
        set(value) {
            field = value
        }

    public var minScale = 3f
        get() = field
        set(value) {
            field = value
        }

    public var maxScale = 7f
        get() = field
        set(value) {
            field = value
        }

    /**
     * delay variable used to generate sparks with intervals
     */
    private var nextSpawnDelay: Long = -1

    /**
     * Milliseconds left before the effect stops itself; -1 means no limit, so sparks keep
     * recycling until stop is called from outside.
     */
    private var remainingTime: Long = -1

    private var removeOnStop = true


    /**
     * Pivots sit at the sprite's middle, so x is a center between half the sprite width and width
     * minus that half; box 200 and sprite 20 give x in 10..190.
     */
    private fun placeSpark(sprite: Sprite) {
        val offset = sprite.width / 2
        val widthToPlaceIn = width - sprite.width
        sprite.x = offset + widthToPlaceIn * Random.nextFloat()
        sprite.y = height * Random.nextFloat()
    }

    private fun addSpark() {
        val texturePack = checkNotNull(WeatherStage.instance.textureRepo.getDefaultPack().atlas)
        // sparkSymbol is lateinit and must be assigned before start, which calls this method.
        val sprite = texturePack.getDisplayObjectForKeyOrNull(sparkSymbol) as Sprite;
        sprite.color = 0xffffff
        sprite.pivotX = sprite.width / 2f
        sprite.pivotY = sprite.height / 2f
        sprite.scaleX = scale
        sprite.scaleY = scale
        placeSpark(sprite)

        // Progress from 0 to 1; the tick listener casts data back to Float.
        sprite.data = 0f;
        sprite.alpha = 0f;
        addChild(sprite)
        log("spark added, count=${children.size}")
    }

    fun stop() {
        started = false
        ticker.onTick.remove(tickListener)
        if (removeOnStop) {
            parent?.removeChild(this)
        }
    }


    override fun doStageRemoved() {
        super.doStageRemoved()
        // Guarded because stop reads the lateinit ticker, which is only set once start has run.
        if (started) {
            stop()
        }
    }

    fun start() {
        started = true
        remainingTime = initialDelay
        checkNotNull(stage)
        ticker = landscapeContext.engine.ticker
        ticker.onTick.add(tickListener)
        if (children.size < maxSparks) {
            addSpark()
        }
    }

    private val tickListener = object : EventListener<Long> {
        override fun onEvent(value: Long) {
            var frameMs = landscapeContext.engine.ticker.deltaMs
            // Clamped so a long frame gap advances sparks by at most 100/3000 of their life.
            if (frameMs > 100) {
                frameMs = 100
            }

            // Finished sparks are collected and removed after the loop rather than while iterating
            // children.
            var toRemove: ArrayList<DisplayObject>? = null
            for (spriteDo in children) {
                var progress = spriteDo.data as Float
                progress += frameMs.toFloat() / durationMs
                if (progress > 1) {
                    // When less than one spark duration remains, a finished spark is removed
                    // instead of being recycled.
                    if (remainingTime != -1.toLong() && remainingTime < durationMs) {
                        // duration time exhausted - remove spark
                        if (toRemove == null) {
                            toRemove = ArrayList()
                        }
                        toRemove.add(spriteDo)
                        continue
                    }
                    else {
                        placeSpark(spriteDo as Sprite)
                        progress = 0f
                    }
                }
                spriteDo.data = progress
                // Alpha is 0 at progress 0 and 1 and peaks at maxAlpha at 0.5; at 0.25 with 0.45
                // it is 0.225, and scale is 3 + 4 * 0.25 = 4.
                var alpha = (1 - abs(progress - 0.5f) * 2) * maxAlpha
                var scale = minScale + (maxScale - minScale) * progress
                spriteDo.scaleX = scale
                spriteDo.scaleY = scale
                spriteDo.alpha = alpha
            }

            if (toRemove != null) {
                for (sprite in toRemove) {
                    this@SparkEffect.removeChild(sprite)
                }
            }

            // Spawns only while a full durationMs fits in the remaining time; with maxSparks 0 the
            // first test fails, so the division below never sees zero.
            if (children.size < maxSparks && (remainingTime == -1.toLong() || durationMs < remainingTime)) {
                // room for more sparks and enough time left
                // check spark spawn delay
                if (nextSpawnDelay == -1.toLong()) {
                    // -1 marks no delay armed; e.g. 1000 / 10 = 100 ms between spawns.
                    nextSpawnDelay = intervalMs / maxSparks
                }

                if (nextSpawnDelay != -1.toLong()) {
                    // spawn delay in progress yet
                    nextSpawnDelay -= frameMs
                    if (nextSpawnDelay < 0) {
                        nextSpawnDelay = -1
                        addSpark()
                    }
                }
            }

            // e.g. initialDelay 5000: spawning ends once 3000 ms or less remain, and stop runs
            // when the count reaches 0 or below.
            if (remainingTime != -1.toLong()) {
                // there is remaining time defined - we'll stop this spark effect when exhausted
                remainingTime -= frameMs
                if (remainingTime <= 0) {
                    stop()
                }
            }
        }
    }

}
