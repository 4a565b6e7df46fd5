/*
 * Drives the Moroz actor across the arena on a troika. It can also hand a gift to GiftDropAction
 * partway through the ride. onStart sets skin, level, direction and speed, may call spawnGift, and
 * starts the looping bell sound. It then queues RideUpdater ahead of GoneCommand. Each frame
 * RideUpdater runs three steps: a greeting timer armed when Moroz enters the viewport, a check
 * that starts the Snegurka animation once Moroz passes a computed X, and stopTimer, which counts
 * down to placeAndPlayScript. These steps share gift, snegurkaPending and stopTimer with the
 * scene.
 */
package app.village.moroz

import geometry.Point2
import sound.AudioHandle
import sound.SoundManager
import time.Clock
import app.ids.RandomPicker
import app.walk.LevelLookup
import actor.command.GoneCommand
import actor.command.ScriptedWalk
import rs.core.MpLogger
import rs.lib.mp.pixi.PointerEvent
import util.DirectionUtils
import kotlin.random.Random

/**
 * Moroz rides through on a troika (three horses).
 */
class MorozRideScene : VillageScene("moroz_ride_through") {
    private val morozActor: MorozActor
        get() = actor as MorozActor

    private lateinit var soundLoop: AudioHandle

    /** Countdown in ms until the gift is placed; -1 when not running. */
    private var stopTimer = -1L

    /**
     * Set only when a gift is spawned on the ROAD level. Cleared when the Snegurka trigger fires,
     * so that trigger runs at most once per ride.
     */
    private var snegurkaPending = false

    var fastRoute: Boolean = false

    private var startOffset = 0f

    init {
        setExclusive(false)
    }

    override fun onDispose() {
        soundLoop.dispose()
    }

    override fun setPlaybackState(paused: Boolean) = updateSoundLoop()

    override fun onStart() {
        resetActor()

        morozActor.skin =
            if (morozActor.context.seasonId == "winter") "moroz" else "moroz_wheels"

        // fastRoute forces ROAD. Otherwise the level is picked with weights 3:1, giving ROAD about
        // 75% and BACKYARD about 25%.
        morozActor.levelId = (
            if (fastRoute) {
                LevelLookup.AreaType.ROAD
            } else {
                RandomPicker(
                    arrayOf(
                        3f to LevelLookup.AreaType.ROAD,
                        1f to LevelLookup.AreaType.BACKYARD
                    )
                ).pick()
            }
        )
        actor.direction = DirectionUtils.randomDirection()
        morozActor.walkSpeed = 230f
        morozActor.isStanding = false
        morozActor.setAnimation("${morozActor.gaitName}/default", loop = true)
        if (!hasFlag(1)) {
            // Without flag 1 the start is pushed back by rideSpeed against the direction. For sign
            // +1 and worldX 0, worldX becomes -1000.
            actor.worldX -= DirectionUtils.sign(actor.direction) * rideSpeed
        }
        arenaActor.offscreenMargin = rideSpeed
        // A gift is only spawned on the ROAD level. That level is the only one where RideUpdater
        // can later place it.
        if ((MpLogger.rd || !villageArena.fireflies.isFull()) && morozActor.levelId == LevelLookup.AreaType.ROAD) {
            snegurkaPending = true
            spawnGift()
        }
        startOffset = SeasonalCharacter.spawnOffset.random()
        val sound = villageArena.loadArenaAsset("village/trojka_bells.ogg")
        sound.setLoops(-1)
        // Assigned only after setup. updateSoundLoop checks isInitialized, so a pause change that
        // arrives before this line does nothing.
        soundLoop = sound
        updateSoundLoop()
        add(RideUpdater())
        add(GoneCommand())
    }

    private fun updateSoundLoop() {
        if (this::soundLoop.isInitialized) {
            soundLoop.setPlaying(!isPaused())
        }
    }

    override fun onUnconsumedEvent(e: PointerEvent) {
        playHelloGreeting()
    }

    /**
     * Moroz says a greeting; also played on tap.
     */
    private fun playHelloGreeting() {
        // Cancels any previous greeting, so repeated taps replace the current greeting rather than
        // stacking new ones.
        greeting?.cancel()
        val sound = if (Random.nextFloat() < 0.5f) {
            if (Clock.getMonth(Clock.now()) == 1) {
                "village/moroz_s_novym_godom" // with new year
            } else {
                "village/moroz_s_nastupajuschim" // with upcoming new year
            }
        } else {
            "core/moroz-01" // greeting
        }
        val greeting = DedGreeting("moroz/hello", sound)
        greeting.setVolume(1f)
        greeting.actor = actor
        greeting.start()
        this.greeting = greeting
    }

    /**
     * Places the pending gift behind Moroz by the scaled rideStartPos.x. For example, worldX 500,
     * sign +1 and scale 1 give x = 500 - 1097 = -597. The gift is then cleared, and a second call
     * would fail checkNotNull.
     */
    private fun placeAndPlayScript() {
        val pos = Point2(
            morozActor.worldX + morozActor.directionSign * morozActor.scale * rideStartPos.x,
            0f
        )
        checkNotNull(gift).let {
            it.direction = actor.direction
            it.worldPositionXY = pos
            it.levelId = morozActor.levelId
            it.runScript(GiftDropAction(morozActor))
        }
        gift = null
    }

    /**
     * Greets once Moroz comes into view and places the gift when Snegurka is due.
     */
    private inner class RideUpdater : ScriptedWalk() {
        /**
         * Milliseconds until the greeting plays. -1 means no greeting is pending.
         */
        private var waitTimer = -1L
        private var arrived2 = false

        init {
            setTrackEnabled(true)
        }

        override fun update(delta: Float) {
            super.update(delta)
            // Fires once, on the first frame Moroz's worldX falls inside the viewport's world X
            // range.
            if (!arrived2 && script.arenaActor.getViewportWorldXRange().contains(script.arenaActor.worldX)) {
                arrived2 = true
                // On ROAD the greeting waits 500 ms if fastRoute is set or on a 20% roll, and
                // otherwise never plays. On BACKYARD it waits a random 1000 to 5000 ms.
                waitTimer = if (morozActor.levelId == LevelLookup.AreaType.ROAD) {
                    if (fastRoute || Random.nextFloat() < 0.2f) 500L else -1L
                } else {
                    (1000L..5000L).random(Random)
                }
            }
            if (waitTimer != -1L) {
                // delta is scaled by 1000 to count milliseconds. Dropping below zero resets the
                // timer to -1, so it fires once.
                waitTimer -= (delta * 1000f).toLong()
                if (waitTimer < 0L) {
                    waitTimer = -1L
                    this@MorozRideScene.playHelloGreeting()
                }
            }
            if (stopTimer != -1L) {
                stopTimer -= (delta * 1000f).toLong()
                if (stopTimer < 0L) {
                    stopTimer = -1L
                    this@MorozRideScene.placeAndPlayScript()
                }
            }
            val gift = this@MorozRideScene.gift
            if (gift != null && snegurkaPending) {
                gift.direction = script.arenaActor.direction
                // delayMs = 30000 / 30 = 1000. With walkSpeed 230, morozM = 230 / 1000 × 1000 =
                // 230, the distance Moroz covers during the delay.
                val delayMs = (30000 / 30.0f).toLong()
                val morozM = morozActor.walkSpeed / 1000 * delayMs
                // With sign +1, scale 1 and startOffset 0: arenaX = -(230 + (-1097 - 1432)) =
                // 2299. The trigger then fires once worldX exceeds 2299.
                val arenaX = -script.arenaActor.directionSign * (morozM - startOffset + script.arenaActor.scale * (rideStartPos.x + -1432.0f))
                if ((script.arenaActor.worldX - arenaX) * script.arenaActor.directionSign > 0f) {
                    snegurkaPending = false
                    showSnegurkaSpeech()
                    // Starts the countdown to placeAndPlayScript, so the gift appears delayMs
                    // after the Snegurka animation begins.
                    stopTimer = delayMs
                }
            }
            morozActor.arenaSoundPlayer.applyPanAndVolume(soundLoop, 3f)
        }
    }

    private fun showSnegurkaSpeech() {
        morozActor.setAnimation(3, "moroz/snegurka")
    }

    companion object {
        /**
         * The same offset sets the gift's placement in placeAndPlayScript and the trigger point in
         * RideUpdater.
         */
        val rideStartPos = Point2(-1097f, 0f)
        /**
         * Used both as the backwards start shift and as the actor's off-screen margin.
         */
        private val rideSpeed = 1000f
    }
}
