/*
 * Scripts grandpa's duck swim: he runs or walks to the water, jumps in, swims back and forth for a
 * random number of rounds, then comes ashore and goes home through the door. doStart places the
 * hidden actor, preloads the sounds and the splash actor, and queues the approach and the jump.
 * Each time the command queue empties, onQueueEmpty queues either another round or the exit. The
 * inner commands share targetX and velocityX, and every movement target is an offset from marker
 * 18's x; doFinish disposes the sounds and restores the gaits saved in doStart.
 */
package grandpa

import landscape.spine.AnimationParams
import landscape.spine.SpineActor
import app.arena.EndAction
import app.command.Command
import app.command.DelayAction
import geometry.Point2
import geometry.Vector3
import app.village.human.VillageHuman
import app.ui.item.GuideItem
import kotlin.math.abs
import kotlin.random.Random
import rs.lib.mp.spine.SpineTrackEntry
import actor.command.ScriptedWalk
import actor.command.WaitDoorCommand
import sound.AudioHandle

class GrandpaDuckSwimming : ActorSceneBase("grandpa_duck_swimming") {
    /**
     * Rounds left before the exit; nextInt excludes its upper bound, so this is 4 to 8.
     */
    private var remainingSwims = Random.nextInt(4, 9)
    private lateinit var splash: SpineActor
    private lateinit var splashSound: AudioHandle
    private lateinit var duckSound: AudioHandle
    private lateinit var defaultWalk: GuideItem
    private lateinit var defaultRun: GuideItem

    // Shared by the swim, slide and sit-back tasks: where the current movement ends and its signed distance.
    private var targetX = 0f
    private var velocityX = 0f

    override fun getExitDoorAnimation(index: Int): Pair<String, String> = Pair("duck/home_out", "open_home_out")

    /**
     * Runs whenever the queued commands run out, so rounds chain one after another. A cancelled
     * stage goes straight to the exit even with rounds left. Each round first turns to direction
     * 2, and the count drops by one per round until it reaches 0.
     */
    override fun onQueueEmpty() {
        if (remainingSwims != 0 && (!stage().isCancelled())) {
            addCommand(FlipTask(2))
            scheduleSwimSequence()
            remainingSwims -= 1
        } else {
            scheduleExit()
        }
    }

    override fun doStart() {
        // Saved so doFinish can put back the gaits that SetRunModeTask and SetWalkModeTask
        // replace.
        defaultWalk = grandpa().getGaitWalk2()
        defaultRun = grandpa().getGaitRun()
        if (!grandpa().isMirrored()) {
            grandpa().toggleMirror()
        }

        // Only JumpTask places and shows the splash actor; loading it here means it is ready when
        // the jump reaches its splash frame.
        val splash1 = grandpa().getWoodcutBehavior()
        splash1.loadAsync()
        splash = splash1
        // Example: if getFloat returns 0.5, the bound is (6 + 4.5) * 1000 = 10500 ms. The sit-back
        // pause draws between 4000 and this value.
        idleDelayMs = ((6 + seed().getFloat() * 9) * 1000L).toLong()
        motion().setMode(SpineActor.InertiaMode.INERTIA)
        // The actor starts hidden at marker 2, shifted 2 units in z; the first mode task makes him
        // visible.
        val wallData = markers().getMarker(2).getPosition()
        actorView().setWorldX(wallData.getCoords()[0])
        actorView().setWorldZ(wallData.getCoords()[1] + 2f)
        actorView().setVisible(false)

        splashSound = context().getSoundManager().createSound("village/village_splash.ogg")
        splashSound.preload()
        duckSound = context().getSoundManager().createSound("village/rubber_duck.ogg")
        duckSound.preload()

        grandpa().setCloth(grandpa().getNakedFlowersCloth())
        if (!hasFlag(1)) {
            prepare()
        }
        // 70% of starts run to the water and switch to walking before the jump; the rest walk to a
        // point 20 units further along x. JumpTask chooses its animation from whether the first
        // animation name still contains run.
        if (Random.nextFloat() < 0.7f) {
            addCommand(SetRunModeTask())
            addCommand(ScriptedWalk(18, Point2(-20f, 40f)))
            addCommand(SetWalkModeTask())
        } else {
            addCommand(SetWalkModeTask())
            addCommand(ScriptedWalk(18, Point2(0f, 40f)))
        }
        addCommand(JumpTask())
    }

    // Upper bound of the random pause after sitting back, in milliseconds.
    private var idleDelayMs: Long = 0L

    /**
     * One round, with targets relative to marker 18's x: swim to +850, maybe quack, turn to
     * direction 1. Then either a short leg to +450 (20%), or a leg to +650 followed by separate
     * 50% chances of a slide toward +250, a sit back toward +850 with a pause, and a quack.
     */
    private fun scheduleSwimSequence() {
        addCommand(SwimTask(850f))
        if (Random.nextFloat() < 0.5f) {
            addCommand(QuackTask())
        }
        addCommand(FlipTask(1))
        if (Random.nextFloat() < 0.2f) {
            addCommand(SwimTask(450f))
        } else {
            addCommand(SwimTask(650f))
            if (Random.nextFloat() < 0.5f) {
                addCommand(SlideTask(250f))
            }
            if (Random.nextFloat() < 0.5f) {
                addCommand(SitBackTask(850f))
                addCommand(DelayAction(randomizer().nextLong(4000L, idleDelayMs)))
            }
            if (Random.nextFloat() < 0.5f) {
                addCommand(QuackTask())
            }
        }
    }

    private fun scheduleExit() {
        // The exit always faces direction 1, then swims to +120 before climbing out.
        if (grandpa().getDirection() != 1) {
            addCommand(FlipTask(1))
        }
        addCommand(SwimTask(120f))
        addCommand(ComeAshoreTask())
        addCommand(SetWalkModeTask())
        addCommand(ScriptedWalk(2))
        addCommand(WaitDoorCommand())
        // The door task is set up with the home_in pair for going in, matching the home_out pair
        // that getExitDoorAnimation returns for coming out.
        val openTask = Grandpa.HomeDoorTask(grandpa())
        openTask.setWaiting(false)
        openTask.setTarget(Pair("duck/home_in", "open_home_in"))
        addCommand(openTask)
        addCommand(EndAction())
    }

    override fun getSpeed(): Float = defaultSpeed()

    /**
     * Blends into the sit-back idle over 0.8 and cuts into any home_out animation with no blend;
     * every other pair uses the base class.
     */
    override fun getMixDuration(cur: String, next: String): Float {
        if (next == "duck/swimming_idle2") return 0.8f
        if (next.contains("home_out")) return 0f
        return super.getMixDuration(cur, next)
    }

    /**
     * Releases the sounds preloaded in doStart and restores the saved gaits and walk mode.
     */
    override fun doFinish() {
        duckSound.dispose()
        splashSound.dispose()
        grandpa().setGaitWalk(defaultWalk)
        grandpa().setGaitRun(defaultRun)
        grandpa().setGaitMode("walk")
    }

    override fun canStart(): Boolean = !stage().isCancelled() && stage().isReady()

    inner class FlipTask(private val mode: Int) : Command() {
        override val name = "duckFlip"

        override fun onStart() {
            // When the actor already faces the requested direction, no animation plays.
            if (currentDirection() == mode) {
                finish()
            } else {
                // The rotation plays twice, once before applyDirection and once after it with zero
                // mix. finish is posted through the thread controller from the second completion.
                val track = animator().play(0, "duck/rotation", false)
                track?.runOnComplete {
                    applyDirection(mode)
                    val track2 = animator().start(0, AnimationParams("duck/rotation", false, false, true))
                    track2?.setMixDuration(0f)
                    track2?.runOnComplete {
                        landscapeContext().getThreadController().post { this.finish() }
                    }
                }
            }
        }

        override fun onTick(dt: Float) {
            // Brakes toward a standstill while turning.
            motion().approach(Point2(0f), 0.2f, dt)
        }

    }

    /**
     * The constructor value is an x offset from marker 18, not a speed. Example: with the marker
     * at x 100 and an offset of 850, targetX is 950; from x 300, velocityX is 650, so the duck
     * heads toward +x at 1.25 times walk speed until x reaches 950. Only the sign of velocityX
     * steers the duck and picks which side counts as arrival.
     */
    inner class SwimTask(private val speed: Float) : Command() {
        override val name = "duckSwim"

        override fun onStart() {
            val wallData = markers().getMarker(18).getPosition()
            targetX = wallData.getCoords()[0] + speed
            velocityX = targetX - getActor().getWorldX()
            animator().play(0, "duck/swimming", true)
        }

        override fun onTick(dt: Float) {
            motion().approach(Point2(spineActor().getWalkSpeed() * 1.25f * kotlin.math.sign(velocityX), 0f), 2f, dt)
            if (velocityX > 0f && getActor().getWorldX() >= targetX) {
                finish()
            } else if (velocityX < 0f && getActor().getWorldX() <= targetX) {
                finish()
            }
        }

    }

    /**
     * Coasts: velocity decays toward zero at rate 0.3. The task ends on reaching targetX or when
     * horizontal speed drops below 0.1, whichever comes first.
     */
    inner class SlideTask(private val offsetX: Float) : Command() {
        override val name = "duckSlide"

        override fun onStart() {
            val wallData = markers().getMarker(18).getPosition()
            targetX = wallData.getCoords()[0] + offsetX
            velocityX = targetX - getActor().getWorldX()
            animator().play(0, "duck/swimming_idle", true)
        }

        override fun onTick(dt: Float) {
            motion().approach(Point2(0f), 0.3f, dt)
            if (velocityX > 0f && getActor().getWorldX() >= targetX ||
                velocityX < 0f && getActor().getWorldX() <= targetX ||
                abs(motion().getVelocity().getCoords()[0]) < 0.1f
            ) {
                finish()
            }
        }

    }

    /**
     * Follows the same coasting rule as SlideTask, but with the sit-back animation that
     * getMixDuration blends in over 0.8.
     */
    inner class SitBackTask(private val offsetX: Float) : Command() {
        override val name = "duckSitBack"

        override fun onStart() {
            val wallData = markers().getMarker(18).getPosition()
            targetX = wallData.getCoords()[0] + offsetX
            velocityX = targetX - getActor().getWorldX()
            animator().play(0, "duck/swimming_idle2", true)
        }

        override fun onTick(dt: Float) {
            motion().approach(Point2(0f), 0.3f, dt)
            if (velocityX > 0f && getActor().getWorldX() >= targetX ||
                velocityX < 0f && getActor().getWorldX() <= targetX ||
                abs(motion().getVelocity().getCoords()[0]) < 0.1f
            ) {
                finish()
            }
        }

    }

    inner class QuackTask : Command() {
        override val name = "duckQuack"

        override fun onStart() {
            val track = animator().play(0, "duck/krya_krya", false)
                ?: throw IllegalStateException("Required value was null.")
            // An event of type 5 named snd plays the quack sound; type 3 finishes the task.
            track.setListener { _, type, _, eventName ->
                if (type == 5 && eventName == "snd") {
                    soundPlayer().play(duckSound)
                }
                if (type == 3) {
                    finish()
                }
            }
        }

        override fun onTick(dt: Float) {
            motion().approach(Point2(0f), 0.3f, dt)
        }

    }

    inner class JumpTask : Command() {
        override val name = "jump"
        private var splashed = false
        private lateinit var track: SpineTrackEntry
        private var jumpFrame = 0

        /**
         * True when the first animation name contains run, that is, the actor is still in a run
         * animation; this is checked again on every tick.
         */
        override fun isRunning(): Boolean {
            return spineActor().getAnimationNames()[0].contains("run")
        }

        override fun onStart() {
            // After a run, the splash comes at frame 40 and the actor starts with an x velocity of
            // 2; a standing jump splashes at frame 70.
            if (isRunning()) {
                jumpFrame = 40
                motion().setVelocity(Vector3(2f, 0f, 0f))
                track = animator().play(0, "duck/jump_after_run", false)
                    ?: throw IllegalStateException("Required value was null.")
            } else {
                jumpFrame = 70
                track = animator().play(0, "duck/jump_water", false)
                    ?: throw IllegalStateException("Required value was null.")
            }
        }

        override fun onTick(dt: Float) {
            val currentFrame = track.getCurrentFrame()
            // Forward drive is on while running or from frame 25 onward, and it targets 2.2 times
            // walk speed.
            val desiredSpeedX = if (isRunning() || currentFrame >= 45 || currentFrame >= 25f) 1f else 0f
            motion().approach(Point2(desiredSpeedX * 2.2f * spineActor().getWalkSpeed(), 0f), 2f, dt)
            // splashed makes the splash and its sound happen once. The splash is placed 50 units
            // ahead in x, at height 10 and one unit lower in z, and its animation restarts on
            // track 0.
            if (currentFrame > jumpFrame && !splashed) {
                splashed = true
                splash.setWorldX(getActor().getWorldX() + 50f)
                splash.setWorldY(10f)
                splash.setWorldZ(getActor().getWorldZ() - 1f)
                soundPlayer().play(splashSound)
                splash.setVisible(true)
                splash.getSpine().getState().clearTrack(0)
                splash.getSpine().getState().setAnimation(0, "animation", false)
            }

            if (track.isComplete()) {
                finish()
            }
        }

    }

    inner class ComeAshoreTask : Command() {
        override val name = "duckComeAshore"

        override fun onStart() {
            // Writes zero into the x and z components of the vector from getVelocity and leaves y
            // as it is.
            val velocity = motion().getVelocity()
            val zero = Point2(0f)
            velocity.getCoords()[0] = zero.getCoords()[0]
            velocity.getCoords()[2] = zero.getCoords()[1]
            animator().play(0, "duck/get_out_of_water", false)
        }

        override fun onTick(dt: Float) {
            // Moves the actor toward -x at 33 units per second, but only while the climb-out
            // animation is current on track 0.
            if (spine().getState().getCurrent(0)?.getAnimationName() == "duck/get_out_of_water") {
                getActor().setWorldX(getActor().getWorldX() - dt * 33f)
            }
            if (spineActor().getTrack(0)?.isComplete() == true) {
                finish()
            }
        }

    }

    inner class SetRunModeTask : Command() {
        override val name = "duckSetModeRun"

        /**
         * Completes within onStart: it shows the actor, switches to run gait, installs a run
         * action using the duck/run animation, and finishes in the same call.
         */
        override fun onStart() {
            getActor().setVisible(true)
            getActor().setGaitMode("run")
            val action = Grandpa.RunAction(grandpa())
            action.setTitle(null)
            action.setSubtitle("duck/run")
            grandpa().setGaitRun(action)
            finish()
        }

    }

    inner class SetWalkModeTask : Command() {
        override val name = "duckSetModeWalk"

        /**
         * The walking counterpart of SetRunModeTask, used before the approach walk or after the
         * run, and again on the way home.
         */
        override fun onStart() {
            getActor().setVisible(true)
            spineActor().setGaitMode("walk")
            val action = VillageHuman.WalkLoopCommandFactory(grandpa(), "walk")
            action.setTitle(null)
            action.setSubtitle("duck/walk")
            grandpa().setGaitWalk(action)
            finish()
        }

    }

    companion object
}
