/*
 * Flies Santa across the arena from off the viewport. While flying, Santa scatters short-lived
 * airborne gift effects and may drop one gift that stays. onStart calls spawnGift() when fireflies
 * is not full. It then positions Santa, queues FlyUpdater, and adds a 2000 ms delay, a callback
 * that hands the gift to a GiftDrop script, and GoneCommand. FlyUpdater greets after 2500 ms and
 * spawns an effect gift on a repeating random timer. It adds a "gift_santa_fly_big" effect once
 * Santa passes the viewport side. Each effect gift is added to fireflies on creation and removed
 * when its animation reports track 3.
 */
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
import kotlin.math.sin
import kotlin.random.Random

/**
 * Santa flies through and drops gifts.
 */
class SantaFlyScene : VillageScene("santa_fly_through") {
    var fastFlight: Boolean = false

    /**
     * Set when a gift is requested at start. Cleared after the big effect gift spawns, so that
     * effect appears at most once.
     */
    private var giftDropRequested = false

    init {
        setExclusive(false)
    }

    private fun spawnGift(giftAnim: String, giftIndex: Int) {
        val gift = Gift(villageArena)
        gift.direction = santa.direction
        gift.index = giftIndex
        gift.state = Gift.GiftState.AIR
        // Loading is asynchronous, but the gift joins fireflies right away, before its animation
        // is ready.
        gift.loadAsync { onGiftLoaded(gift, giftAnim, it) }
        villageArena.fireflies.addGift(gift)
    }

    private fun onGiftLoaded(gift: Gift, giftAnim: String, actor: ArenaActor) {
        // The gift may be removed or disposed before its load finishes, so a late load does
        // nothing.
        if (gift.isDisposed) return

        santa.arenaSoundPlayer.playSound("village/pop.ogg", volume = 4f)
        actor.isVisible = true
        gift.setWorldPosition(santa.getWorldPosition())
        // Offset from Santa by the scaled giftSpawnOffset. At scale 1 and sign +1, the gift starts
        // 1067 left of and 590 below Santa's world position.
        gift.worldX += santa.directionSign * santa.scale * giftSpawnOffset.x
        gift.worldY += santa.scale * giftSpawnOffset.y

        gift.playAnimation(
            giftAnim
        ).setListener { _, trackIndex, _, _ ->
            if (trackIndex == 3) {
                // Removal is posted rather than run inside the animation listener.
                gift.threadController.post { removeGift(gift) }
            }
        }
    }

    private fun removeGift(gift: Gift) {
        // A second removal of the same gift returns here and does nothing.
        if (gift.isDisposed) return
        villageArena.fireflies.removeGift(gift)
        gift.dispose()
    }

    private fun runGiftDropScript(targetPos: Point2) {
        // Chooses one of the two drop animations evenly. The gift reference is then cleared so it
        // is handed to one script only.
        checkNotNull(gift).runScript(
            GiftDrop(
                animDrop = arrayOf(
                    "gift_santa_hard",
                    "gift_santa_magic"
                ).random(Random),
                landingPos = targetPos
            )
        )
        gift = null
    }

    private fun playSantaHello() {
        greeting?.cancel()
        val greeting = DedGreeting("santa/hello", santaHelloSounds.pick())
        greeting.setStartDelay(0L)
        greeting.actor = actor
        greeting.setVolume(4f)
        if (fastFlight) {
            // fastFlight doubles the volume, from 4 to 8.
            greeting.setVolume(greeting.getVolume() * 2f)
        }
        greeting.start()
        this.greeting = greeting
    }

    override fun onUnconsumedEvent(e: PointerEvent) {
        playSantaHello()
    }

    override fun onStart() {
        resetActor()
        if (!villageArena.fireflies.isFull()) {
            giftDropRequested = true
            spawnGift()
        }
        val projector = actor.requireProjector()
        actor.worldZ = flyDepth.random()
        actor.worldY = projector.toWorldY(flyHeight.random(), actor.worldZ)
        actor.direction = DirectionUtils.randomDirection()
        actor.worldX = arenaActor.getOffViewportWorldX(
            DirectionUtils.opposite(actor.direction)
        )
        val flyCommand = FlyUpdater()
        flyCommand.setAnimationName("santa/loop")
        // The vertical component is the sine of a random tilt between -2 and 2 degrees. At 2
        // degrees, (±1, 0.0349, 0) normalizes to about (±0.9994, 0.0349, 0), a nearly level
        // flight.
        flyCommand.setDirection(
            Vector3(
                DirectionUtils.sign(actor.direction),
                sin(
                    Math.toRadians(
                        RandomUtil.nextFloat(
                            -2f,
                            2f
                        ).toDouble()
                    ).toFloat()
                ),
                0f
            ).normalize()
        )
        add(flyCommand)
        addDelay(2000)
        // The gift null check runs once, when onStart runs, not when the callback fires.
        if (gift != null) addCallback { runGiftDropScript(Point2(SeasonalCharacter.spawnOffset.random(), 0f)) }
        add(GoneCommand())
    }

    private inner class FlyUpdater : FlyCommand(flightSpeed) {
        private lateinit var trackYMotion: SpineTrackEntry
        private var giftTimer = 0L
        private lateinit var giftTimerRange: Bounds
        /**
         * Milliseconds until Santa's greeting. -1 once it has played.
         */
        private var flyTimer = 2500L

        override fun start() {
            super.start()
            giftTimerRange = Bounds(300f, 1000f)
            // There are two independent rolls. About 10% of flights get 100 to 200 ms between
            // effect gifts, about 45% get 100 to 700 ms, and the rest get 300 to 1000 ms.
            if (Random.nextFloat() < 0.1f) {
                giftTimerRange = Bounds(100f, 200f)
            } else if (Random.nextFloat() < 0.5f) {
                giftTimerRange = Bounds(100f, 700f)
            }
            giftTimer = giftTimerRange.random().toLong()
            trackYMotion = script.arenaActor.setAnimation(
                2,
                "santa/track_y",
                true
            )
        }

        override fun finish() {
            // Stops the looping vertical-motion track on track 2 before the base command finishes.
            trackYMotion.stop()
            super.finish()
        }

        override fun update(delta: Float) {
            super.update(delta)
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
                    // The timer is reloaded rather than set to -1, so effect gifts keep spawning
                    // for the whole flight. Random.nextInt(6) gives an index from 0 to 5.
                    giftTimer = giftTimerRange.random().toLong()
                    // start spawning gift
                    spawnGift(
                        Gift.santaFlyNames.random(Random),
                        Random.nextInt(6)
                    )
                }
            }
            val x = script.arenaActor.worldX - script.arenaActor.getViewportSideWorldX(
                script.arenaActor.direction
            )
            // A positive product means Santa has moved past the viewport side in its travel
            // direction. The big effect reuses the pending gift's index.
            if (script.arenaActor.directionSign * x > 0f && gift != null && giftDropRequested) {
                giftDropRequested = false
                spawnGift("gift_santa_fly_big", checkNotNull(gift).index)
            }
        }
    }

    val santa: SantaActor
        get() = arenaActor as SantaActor

    companion object {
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
