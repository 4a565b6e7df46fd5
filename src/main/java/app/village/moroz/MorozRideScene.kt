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
class MorozRideScene : ActorSceneBase("moroz_ride_through") {
    private val morozActor: Moroz
        get() = actor as Moroz

    /**
     * Assigned late in onStart, so updateSoundLoop checks whether it is initialized before using
     * it.
     */
    private lateinit var soundLoop: AudioHandle

    /** Countdown in ms until the gift is placed; -1 when not running. */
    private var stopTimer = -1L

    private var snegurkaPending = false

    var fastRoute: Boolean = false

    private var startOffset = 0f

    init {
        config.setExclusive(false)
    }

    override fun onDispose() {
        soundLoop.dispose()
    }

    override fun onPauseChanged(paused: Boolean) = updateSoundLoop()

    override fun onStart() {
        prepareActor()

        morozActor.setSkin(
            if (seasonId == "winter") "moroz" else "moroz_wheels"
        )
        // On a fast route Moroz always takes the road; otherwise the road is picked three times as
        // often as the backyard (3:1).
        morozActor.setLevelId(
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
        morozActor.speed = 230f
        morozActor.setWalking(true)
        morozActor.startWalk()
        // Unless start flag 1 is set, Moroz begins rideSpeed (1000) units further out on the entry
        // side.
        if (!isStartFlagSet(1)) {
            actor.worldX -= DirectionUtils.sign(entrySide) * rideSpeed
        }
        arenaActor.setOffscreenDistance(rideSpeed)
        // A gift is prepared only when Moroz is on the road, and only if the gift list has room
        // unless MpLogger.rd is set.
        if ((MpLogger.rd || !villageArena.gifts.isFull()) && morozActor.levelId2 == LevelLookup.AreaType.ROAD) {
            snegurkaPending = true
            createGift()
        }
        startOffset = SeasonalCharacter.xRange().value()
        val sound = SoundManager.create(stage.context.audio, "village/trojka_bells.ogg")
        sound.enableLoop()
        soundLoop = sound
        updateSoundLoop()
        runScript(RideUpdater())
        runScript(GoneCommand())
    }

    private fun updateSoundLoop() {
        // Pause changes can arrive before onStart has created the loop.
        if (this::soundLoop.isInitialized) {
            soundLoop.setPlaying(!isPaused)
        }
    }

    override fun onUnconsumedEvent(e: PointerEvent) {
        playHelloGreeting()
    }

    /**
     * Moroz says a greeting; also played on tap.
     */
    private fun playHelloGreeting() {
        greetingScript?.cancel()
        val sound = if (Random.nextFloat() < 0.5f) {
            // Clock.monthOf is zero-based here, so adding 1 and comparing with 1 picks the first
            // month.
            if (Clock.monthOf(Clock.now()) + 1 == 1) {
                "village/moroz_s_novym_godom" // with new year
            } else {
                "village/moroz_s_nastupajuschim" // with upcoming new year
            }
        } else {
            "core/moroz-01" // greeting
        }
        val greeting = DedGreeting("moroz/hello", sound)
        greeting.volume = 1f
        greeting.setTarget(actor)
        greeting.start()
        greetingScript = greeting
    }

    private fun placeAndPlayScript() {
        val pos = Point2(
            morozActor.worldX + morozActor.directionSign * morozActor.scale * rideStartPos.toArray()[0],
            0f
        )
        // Throws if no gift is pending; the caller sets stopTimer only after the Snegurka check,
        // while pendingGift is set.
        checkNotNull(pendingGift).let {
            it.direction = actor.direction
            it.setWorldPositionXY(pos)
            it.setLevelId(morozActor.levelId2)
            it.runScript(GiftDropAction(morozActor))
        }
        pendingGift = null
    }

    /**
     * Greets once Moroz comes into view and places the gift when Snegurka is due.
     */
    private inner class RideUpdater : ScriptedWalk() {
        private var waitTimer = -1L
        private var arrived2 = false

        init {
            setTrackEnabled(true)
        }

        override fun onUpdate(delta: Float) {
            super.onUpdate(delta)
            if (!arrived2 && targetActor.getViewportWorldXRange().contains(targetActor.worldX)) {
                arrived2 = true
                // On the road the greeting comes after 500 ms on a fast route or with 20% chance,
                // otherwise not at all; off the road it comes after 1–5 s.
                waitTimer = if (morozActor.levelId2 == LevelLookup.AreaType.ROAD) {
                    if (fastRoute || Random.nextFloat() < 0.2f) 500L else -1L
                } else {
                    (1000L..5000L).random(Random)
                }
            }
            if (waitTimer != -1L) {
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
            val gift = pendingGift
            if (gift != null && snegurkaPending) {
                gift.direction = targetActor.direction
                // 30000 / 30 gives a 1000 ms delay; at speed 230 Moroz covers 230 / 1000 * 1000 =
                // 230 units in that time.
                val delayMs = (30000 / 30.0f).toLong()
                val morozM = morozActor.speed / 1000 * delayMs
                // The trigger x is set back by that distance, so after the 1000 ms stop timer the
                // gift lands about at startOffset plus the sled offset.
                val arenaX = -targetActor.directionSign * (morozM - startOffset + targetActor.scale * (rideStartPos.toArray()[0] + -1432.0f))
                // The product with directionSign is positive once Moroz has passed arenaX in his
                // direction of travel.
                if ((targetActor.worldX - arenaX) * targetActor.directionSign > 0f) {
                    snegurkaPending = false
                    showSnegurkaSpeech()
                    stopTimer = delayMs
                }
            }
            soundPlayer.applyPanAndVolume(soundLoop, 3f)
        }
    }

    private fun showSnegurkaSpeech() {
        morozActor.setAnimation(3, "moroz/snegurka")
    }

    companion object {
        val rideStartPos = Point2(-1097f, 0f)
        private val rideSpeed = 1000f
    }
}
