package app.village.moroz

import geometry.Point2
import geometry.Vector3
import app.arena.ArenaActor
import app.command.FlyCommand
import random.RandomUtil
import app.ids.RandomPicker
import actor.command.GoneCommand
import rs.lib.mp.pixi.PointerEvent
import rs.lib.mp.spine.SpineTrackEntry
import util.Bounds
import util.DirectionUtils
import util.Interpolator
import kotlin.math.sin
import kotlin.random.Random

/**
 * Santa flies through and drops gifts.
 */
class SantaFlyScene : ActorSceneBase("santa_fly_through") {
    var fastFlight: Boolean = false

    private var giftDropRequested = false

    init {
        config.setExclusive(false)
    }

    private fun spawnGift(giftAnim: String, giftIndex: Int) {
        val gift = Gift(villageArena)
        gift.direction = santa.direction
        gift.setIndex(giftIndex)
        gift.setState(Gift.GiftState.AIR)
        // The gift is listed at once, but it is placed and shown only in the load callback, which
        // may run after disposal.
        gift.load { onGiftLoaded(gift, giftAnim, it) }
        villageArena.gifts.add(gift)
    }

    private fun onGiftLoaded(gift: Gift, giftAnim: String, actor: ArenaActor) {
        if (gift.isDisposed) return

        soundPlayer.play("village/pop", volume = 4f)
        actor.visible = true
        gift.worldPosition = santa.worldPosition
        gift.worldX += santa.directionSign * santa.scale * giftSpawnOffset.toArray()[0]
        gift.worldY += santa.scale * giftSpawnOffset.toArray()[1]

        gift.playMainAnimation(
            giftAnim
        ).setListener { _, trackIndex, _, _ ->
            if (trackIndex == 3) {
                gift.threadController.post { removeGift(gift) }
            }
        }
    }

    private fun removeGift(gift: Gift) {
        if (gift.isDisposed) return
        villageArena.gifts.remove(gift)
        gift.dispose()
    }

    private fun runGiftDropScript(targetPos: Point2) {
        checkNotNull(pendingGift).runScript(
            GiftDrop(
                animDrop = arrayOf(
                    "gift_santa_hard",
                    "gift_santa_magic"
                ).random(Random),
                landingPos = targetPos
            )
        )
        pendingGift = null
    }

    private fun playSantaHello() {
        greetingScript?.cancel()
        val greeting = DedGreeting("santa/hello", santaHelloSounds.pick())
        greeting.startDelay = 0L
        greeting.setTarget(actor)
        greeting.volume = 4f
        if (fastFlight) {
            greeting.volume = greeting.volume * 2f
        }
        greeting.start()
        greetingScript = greeting
    }

    override fun onUnconsumedEvent(e: PointerEvent) {
        playSantaHello()
    }

    override fun onStart() {
        prepareActor()
        if (!villageArena.gifts.isFull()) {
            giftDropRequested = true
            createGift()
        }
        val projector = actor.requireProjector()
        actor.worldZ = flyDepth.value()
        actor.worldY = projector.heightToWorldY(flyHeight.value(), actor.worldZ)
        actor.direction = DirectionUtils.randomDirection()
        actor.worldX = arenaActor.getOffViewportWorldX(
            DirectionUtils.opposite(actor.direction)
        )
        val flyCommand = FlyUpdater()
        flyCommand.setAnimationName("santa/loop")
        flyCommand.setDirection4(
            Vector3(
                DirectionUtils.sign(actor.direction),
                sin(
                    Interpolator.degToRad(
                        RandomUtil.randomBetween(
                            -2f,
                            2f
                        )
                    )
                ),
                0f
            ).normalize()
        )
        runScript(flyCommand)
        addDelay(2000)
        // The check runs when the scene starts, not after the 2 s delay, so the drop is queued
        // only if a gift was pending at start.
        if (pendingGift != null) addCallback { runGiftDropScript(Point2(SeasonalCharacter.xRange().value(), villageArena.land.ground.surfaceY)) }
        runScript(GoneCommand())
    }

    private inner class FlyUpdater : FlyCommand(flightSpeed) {
        private lateinit var trackYMotion: SpineTrackEntry
        private var giftTimer = 0L
        private lateinit var giftTimerRange: Bounds
        private var flyTimer = 2500L

        override fun onBegin() {
            giftTimerRange = Bounds(300f, 1000f)
            // 10% of runs drop gifts every 100–200 ms; otherwise half of the rest use 100–700 ms
            // and the others keep 300–1000 ms.
            if (Random.nextFloat() < 0.1f) {
                giftTimerRange = Bounds(100f, 200f)
            } else if (Random.nextFloat() < 0.5f) {
                giftTimerRange = Bounds(100f, 700f)
            }
            giftTimer = RandomUtil.randomIn(giftTimerRange).toLong()
            trackYMotion = targetActor.setAnimation(
                2,
                "santa/track_y",
                true
            )
        }

        override fun onEnd() = trackYMotion.stop()

        override fun onUpdate(delta: Float) {
            super.onUpdate(delta)
            if (flyTimer != -1L) {
                flyTimer -= (delta * 1000f).toLong()
                if (flyTimer < 0L) {
                    flyTimer = -1L
                    this@SantaFlyScene.playSantaHello()
                }
            }
            if (giftTimer != -1L) {
                giftTimer -= (delta * 1000f).toLong()
                if (giftTimer < 0L) {
                    giftTimer = RandomUtil.randomIn(giftTimerRange).toLong()
                    // start spawning gift
                    spawnGift(
                        Gift.airAnimations().random(Random),
                        Random.nextInt(6)
                    )
                }
            }
            val x = targetActor.worldX - targetActor.getViewportSideWorldX(
                targetActor.direction
            )
            // Fires once, when Santa passes the viewport side he faces, and spawns the big gift
            // with the pending gift's index.
            if (targetActor.directionSign * x > 0f && pendingGift != null && giftDropRequested) {
                giftDropRequested = false
                spawnGift("gift_santa_fly_big", checkNotNull(pendingGift).index2)
            }
        }
    }

    val santa: Santa
        get() = arenaActor as Santa

    companion object {
        /**
         * Passed to FlyCommand as its speed; the units are set by FlyCommand.
         */
        private const val flightSpeed = 0.42000002f
        private val santaHelloSounds = RandomPicker(
            arrayOf(
                0.5f to "core/merry_christmas",
                0.5f to "core/hohoho"
            )
        )
        private val flyHeight = Bounds(1050f, 1300f)
        private val flyDepth = Bounds(1221f)
        private val giftSpawnOffset = Point2(-1067f, -590f)
    }
}
