/*
 * Runs a daytime winter skiing routine in which grandpa crosses the screen in repeated passes,
 * alternating between the road and backyard levels. startPass places the man offscreen on the side
 * opposite his heading and enqueues MoveSkiAction. That command integrates the body along the
 * heading at the animation-driven walk speed plus a sideways sway until the man leaves view, then
 * hides him and clears acceleration. Animations chain: the last play of each batch calls
 * chooseAnimation on event type 3, and the current skiAnimation also drives walkSpeedFor and
 * updateAcceleration. The "beware_road" and tractor "disappear" events toggle a slower walk.
 */
package grandpa

import actor.command.ExitCommand
import landscape.spine.SpineActor as SpineMan
import app.command.Command
import geometry.Point2 as Vector2
import app.village.grandma.GrandmaSkiScene
import app.arena.AnimationPlayer
import app.arena.EndAction
import landscape.ManDef
import app.walk.LevelLookup
import nav.Direction
import app.logging.Logger.logInfo
import util.RandomPick
import kotlin.random.Random

class GrandpaSkiScript : ActorSceneBase("grandpa_ski"), AnimationPlayer.EventListener {

    /**
     * Passes started from onQueueEmpty; compared with maxPassCount to decide when an exit becomes
     * possible.
     */
    private var passCount = 0

    /**
     * Set through setMode before start; "run_through" forces "ski/push2", drops the outfit and
     * makes a single ROAD pass followed by EndAction.
     */
    private var mode: String? = null

    /**
     * True between a "beware_road" event and a tractor's "disappear"; it halves the "ski/walk"
     * window speed from 4 to 2.
     */
    private var bewareRoad = false

    private var skiAnimation = "ski/push2"

    private val skiAnimations = arrayOf("ski/push2", "ski/walk2", "ski/walk")

    private var maxPassCount = 4

    /**
     * Direction is set first because both the starting offscreen X (opposite side) and the target
     * X of MoveSkiAction derive from it; Z comes from the level's ManDef.
     */
    private fun startPass(direction: Int, levelId: ManDef.LevelId) {
        man().direction = direction
        val manDef: ManDef = landscape().locations().get(levelId)
        man().setLocationId(levelId)
        man().setWorldZ(manDef.z())
        actor().setWorldX(man().offscreenX(Direction.opposite(direction)))
        enqueue(MoveSkiAction(man().offscreenX(direction)))
        updateAcceleration()
    }

    /**
     * Zeroes the acceleration's z and sets x to sign × 0.25 × a per-animation factor; e.g.
     * "ski/push2" with sign 1 gives 3.0, "ski/walk" gives 1.0.
     */
    private fun updateAcceleration() {
        val targetDirection = Direction.sign(moveDirection())
        val gravityDx = targetDirection * 0.5f * 0.5f
        val gravity = body().acceleration().data()
        gravity[2] = 0.0f
        val gravity2 = body().acceleration()
        val value = when (skiAnimation) {
            "ski/push2" -> 12.0f
            "ski/walk2" -> 8.0f
            "ski/walk" -> 4.0f
            else -> 0f
        }
        gravity2.data()[0] = gravityDx * value
    }

    private fun walkSpeedFor(animation: String, f: Float): Float {
        // Speed follows the position inside the current track-0 animation: nonzero only in two
        // push windows per cycle, zero between them, NaN for other names, then halved; e.g.
        // "ski/push2" inside a window gives 6.
        val walkAnimation = spine().state.getCurrent(0) ?: error("Required value was null.")
        val trackTime: Float = walkAnimation.trackTime
        // Frame ranges of the animation, at 30 frames per second
        val speed: Float = when (animation) {
            "ski/walk" -> {
                // E.g. trackTime 0.5 s is frame 15, inside 10–21, so the speed is 4 (2 with
                // bewareRoad), halved to 2 (1).
                if (trackTime in 10 / 30.0f..21 / 30.0f || trackTime in 32 / 30.0f..46 / 30.0f) {
                    if (bewareRoad) 2.0f else 4.0f
                } else {
                    0.0f
                }
            }

            "ski/walk2" -> {
                if (trackTime in 4 / 30.0f..14 / 30.0f || trackTime in 33 / 30.0f..44 / 30.0f) 8.0f else 0.0f
            }

            "ski/push2" -> {
                if (trackTime in 4 / 30.0f..13 / 30.0f || trackTime in 48 / 30.0f..60 / 30.0f) 12.0f else 0.0f
            }

            else -> Float.NaN
        }
        return speed * 0.5f
    }

    private fun handleSoundEvent(type: Int, event: String) {
        // Only type-5 events count as sound events, and only the two ski names map to files;
        // anything else is ignored.
        if (type == 5) {
            val path = when (event) {
                "ski_long" -> "village/ski_long.ogg"
                "ski_short" -> "village/ski_short.ogg"
                else -> null
            }
            if (path != null) {
                soundPlayer().play(path, volume = 1.0f)
            }
        }
    }

    private fun pickStartArea(): LevelLookup.AreaType {
        val items = arrayOf(0.5f to LevelLookup.AreaType.ROAD, 0.5f to LevelLookup.AreaType.BACKYARD)
        // Equal weights give each area a 50% chance; the cast expects weighted to return the
        // paired value.
        return RandomPick.weighted(*items) as LevelLookup.AreaType
    }

    private fun chooseAnimation() {
        // In "run_through" mode the random pick is overridden, so the pass always uses "ski/push2".
        this.skiAnimation = this.skiAnimations[this.random().nextInt(this.skiAnimations.size)]
        if (this.mode == "run_through") {
            this.skiAnimation = "ski/push2"
        }
        // nextInt(2, 5) yields 2, 3 or 4, so each batch has 1 to 3 sound-only plays before the
        // chaining play.
        val n = this.random().nextInt(2, 5)
        this.playAnimation(this.skiAnimation, n)
    }

    private fun playAnimation(animation: String, nLoops: Int) {
        this.skiAnimation = animation
        var i = 0
        // E.g. nLoops 3 gives two plays whose listeners only handle sounds, then a final play
        // whose listener also chains; with nLoops 1 only the final play runs.
        val repeats = nLoops - 1
        while (i < repeats) {
            val track = animator().play(0, animation, false, i > 0) ?: error("Required value was null.")
            track.setListener { _, type, _, eventName ->
                handleSoundEvent(type, eventName)
            }
            i++
        }
        val track2 = animator().play(0, animation, false, true) ?: error("Required value was null.")
        track2.setListener { _, type, _, eventName ->
            handleSoundEventAndChoose(type, eventName)
        }
    }

    private fun handleSoundEventAndChoose(type: Int, eventName: String) {
        handleSoundEvent(type, eventName)
        // Type 3 on the final play starts the next batch, which keeps the animation chain going.
        if (type == 3) {
            chooseAnimation()
        }
    }

    override fun isAvailable(): Boolean {
        return !environment().isNight() && season() == "winter"
    }

    override fun swayFactor(): Float {
        val track = this.spine().state.getCurrent(0) ?: return 0.0f
        val animationName: String = track.requireAnimationName()
        val f: Float = track.trackTime
        // Only "ski/walk" sways: -1.01 within frames 10–21, 0.99 within 32–43, -0.01 otherwise;
        // MoveSkiAction scales the perpendicular heading by this value.
        if (animationName == "ski/walk") {
            if (f in 10 / 30.0f..21 / 30.0f) {
                return -1.01f
            }
            if (f in 32 / 30.0f..43 / 30.0f) {
                return 0.99f
            }
            return -0.01f
        }
        return super.swayFactor()
    }

    override fun onQueueEmpty() {
        this.waitFor(5000L)
        var direction: Int
        // Direction 1 when the actor ended at positive world X, 2 otherwise.
        if (this.actor().getWorldX() > 0.0f) {
            direction = 1
        } else {
            direction = 2
        }
        val levelId: ManDef.LevelId = this.grandpa().locationId()
        // Levels alternate: after ROAD comes BACKYARD, and any other level leads back to ROAD.
        val nextArea = if (levelId == LevelLookup.AreaType.ROAD) LevelLookup.AreaType.BACKYARD else LevelLookup.AreaType.ROAD
        this.startPass(direction, nextArea)
        // Once maxPassCount (4) passes are reached, each further callback has a 50% chance to
        // enqueue ExitCommand after the new pass.
        this.passCount++
        if (this.passCount >= this.maxPassCount && Random.nextFloat() < 0.5f) {
            enqueue(ExitCommand())
        }
    }

    override fun onEvent(e: Any?) {
        val event = e as AnimationPlayer.SceneEvent
        if (isDebug()) {
            logInfo("===" + actor().getName() + ".onEvent(" + event.name + ")")
        }
        when (event.name) {
            "beware_road" -> {
                bewareRoad = true
                // The listener of the current track-0 entry is removed so its chaining callback
                // stops, then four "ski/walk" plays restart the chain at the slower speed.
                val track = man().trackEntry(0)
                track?.removeListener()
                playAnimation("ski/walk", 4)
            }

            "disappear" -> {
                val script = event.script ?: error("Required value was null.")
                // Only a tractor's disappearance clears bewareRoad; other actors leave it set.
                if (script.actor().getName() == "tractor") {
                    bewareRoad = false
                }
            }
        }
    }

    fun setMode(mode: String?) {
        this.mode = mode
    }

    override fun onFinish() {
        man().setLocationId(ManDef.LevelId.idle())
        events().unsubscribe(this)
    }

    override fun onStart() {
        // Inertia motion with damping and no gravity, so movement comes from MoveSkiAction's
        // integration plus the acceleration set in updateAcceleration.
        body().setMotionMode(SpineMan.InertiaMode.INERTIA)
        body().setDamping(0.5f)
        body().setGravityEnabled(false)
        // This provider is what man().walkSpeed() in MoveSkiAction consults.
        man().setWalkSpeedProvider { animation: String, f: Float ->
            walkSpeedFor(animation, f)
        }
        grandpa().setOutfit(if (mode == "run_through") null else "cloth/sport2")
        takeMan()
        if (mode == "run_through") {
            startPass(1, LevelLookup.AreaType.ROAD)
            enqueue(EndAction())
        } else {
            var areaType: ManDef.LevelId = pickStartArea()
            var direction = Direction.random()
            // When grandma is riding in GrandmaSkiScene.Ride, the first pass copies her level and
            // direction.
            if (grandma().currentScript is GrandmaSkiScene.Ride) {
                areaType = grandma().locationId()
                direction = grandma().direction
            }
            startPass(direction, areaType)
        }
        // Subscriptions are made before chooseAnimation, and onFinish removes them.
        events().subscribe("beware_road", this)
        events().subscribe("disappear", this)
        chooseAnimation()
    }

    class MoveSkiAction(private val targetX: Float) : Command() {
        override fun onBegin() {
            owner().actor().setVisible(true)
        }

        override fun onUpdate(f: Float) {
            // Velocity is heading × walkSpeed plus the perpendicular (0, heading x) × sway × move
            // sign; e.g. heading 1, speed 2, sway 0.99, sign 1 gives (2, 0.99).
            val heading = Vector2(Direction.sign(owner().actor().direction) * 1.0f, 0.0f)
            val velocity = heading.scale(owner().man().walkSpeed()).add(
                Vector2(-heading.data()[1], heading.data()[0])
                    .scale(owner().swayFactor() * Direction.sign(owner().moveDirection()))
            )
            owner().body().integrate(velocity, owner().body().position(), f)
            // The pass ends when the man leaves view.
            if (owner().man().isOutOfView()) {
                end()
            }
        }

        override fun end() {
            // Hiding and zeroing all three acceleration components stops drift before the next
            // pass starts.
            owner().actor().setVisible(false)
            val gravity = owner().body().acceleration()
            gravity.data()[0] = 0.0f
            gravity.data()[1] = 0.0f
            gravity.data()[2] = 0.0f
            super.end()
        }

        override fun describe(): String = "moveSki(targetX=" + this.targetX + ")"

    }

    companion object
}
