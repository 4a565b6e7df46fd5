/*
 * Runs a swimming routine as a queue of Command states. onSetup brings the grandpa to navigator
 * node 18 by one of three entries and always ends with JumpState. Each later onIdle call queues
 * one swim round while stage is above zero, and then queues coming ashore and going home through
 * the door. The states share the splash actors and the splash sound loaded in onSetup. The water
 * states hold pseudoZ at groundOffset while running and set it back to NaN in onStop.
 */
package grandpa

import geometry.Point2
import geometry.Vector3
import kotlin.random.Random
import script.Script
import audio.AudioHandle
import app.command.Command
import app.command.DelayAction
import app.ui.item.GuideItem
import app.village.human.ScriptHuman
import actor.command.CommandGo
import actor.command.IdleCommand
import actor.command.WaitDoorCommand
import actor.command.WalkScript
import actor.command.ScriptedWalk
import app.arena.EndAction
import landscape.spine.AnimationParams
import landscape.spine.SpineActor
import rs.lib.mp.spine.SpineTrackEntry

class GrandpaSwimmingScene() : GrandpaScene2("grandpa_swimming") {
    inner class JumpState : Command() {
        override fun getLabel(): String = "jump"

        private var splashed = false

        private fun isRunningAfterJump(): Boolean {
            // Checks the name of the first entry in trackNames, so a jump straight after a run
            // takes the run-up variant.
            return this@GrandpaSwimmingScene.arenaActor.trackNames[0].startsWith("run")
        }

        override fun execute() {
            val entry: SpineTrackEntry?
            if (this.isRunningAfterJump()) {
                // jumpFrame is the frame after which update shows the splash. It is 40 for the
                // run-up jump, which also gets a forward impulse of 1.5 on x, and 70 for the
                // standing jump.
                this.jumpFrame = 40
                this@GrandpaSwimmingScene.getMotion().applyImpulse(Vector3(1.5f, 0.0f, 0.0f))
                entry = getTracker().playAnimation(0, AnimationParams("swimming/jump_after_run", false, mixDuration = 0.0f))
            } else {
                this.jumpFrame = 70
                entry = getTracker().playNamed(0, "swimming/jump_water", false)
            }
            // checkNotNull throws IllegalStateException if the tracker returned no entry.
            this.track = checkNotNull(entry)
        }

        override fun update(dt: Float) {
            val f = this.track.currentFrame
            // Each frame eases the motion towards zero at rate 2.
            this@GrandpaSwimmingScene.getMotion().moveTowards(Point2(0.0f), 2.0f, dt)
            // The splash appears once the jump animation passes the take-off frame
            if (!this.splashed && f > this.jumpFrame) {
                // The splashed flag limits the splash and its sound to one play per jump.
                this.splashed = true
                val sv = this@GrandpaSwimmingScene.splash
                // The splash goes 250 units ahead of the actor on x, at height 10 and the actor's
                // z.
                sv.worldX = this.actor.worldX + 250.0f
                val sv2 = this@GrandpaSwimmingScene.splash
                sv2.worldY = 10.0f
                val sv3 = this@GrandpaSwimmingScene.splash
                sv3.worldZ = this.actor.worldZ
                this@GrandpaSwimmingScene.splash.visible = true
                this@GrandpaSwimmingScene.splash.playOnTrack(0, "animation", false, false)
                this@GrandpaSwimmingScene.soundPlayer.playSoundObject(this@GrandpaSwimmingScene.splashSound)
            }
            if (this.track.isComplete) {
                // 234.37498 equals 150 × 1.5624999, the factor the swim states apply to their
                // distances, so the actor lands that far along x when the clip ends.
                this.actor.worldX = this.actor.worldX + 234.37498f
                this.finish()
            }
        }

        private lateinit var track: SpineTrackEntry
        private var jumpFrame = 0
    }

    inner class IdleSwimState(dur: Long) : IdleCommand(dur) {
        override fun getLabel(): String = "idleSwim"

        override fun execute() {
            getTracker().playNamed(0, "swimming/idle", true)
        }

        override fun onStop() {
            this.actor.setPseudoZ(Float.NaN)
        }

        override fun onStart() {
            // pseudoZ is set while the idle lasts and cleared on stop, as in the other water
            // states.
            this.actor.setPseudoZ(this.actor.groundOffset)
        }
    }

    inner class HomeRunOutState : Command() {
        override fun getLabel(): String = "homeRunOut"

        override fun execute() {
            // Places the still-hidden actor at node 2, facing direction 2, using the node's second
            // component as z.
            this@GrandpaSwimmingScene.setActorDirection(2)
            val pos = this@GrandpaSwimmingScene.getNavigator().getNode(2).position
            val v = this.actor
            v.worldX = pos.values[0]
            this.actor.worldY = 0.0f
            val v2 = this.actor
            v2.worldZ = pos.values[1]
            // A fixed pseudoZ of 1219 holds while running out of the door; onStop clears it.
            this.actor.setPseudoZ(1219.0f)
            this.actor.visible = true
            getTracker().playNamed(0, "home_out/home_out_run", false)
            // The door plays its opening clip at the actor's animation speed and then loops idle.
            this@GrandpaSwimmingScene.arena.homeDoor.playDoorAnimation("open_home_out_run", getAnimSpeed())
            this@GrandpaSwimmingScene.arena.homeDoor.queueDoorAnimation("idle", getAnimSpeed(), true)
        }

        override fun update(dt: Float) {
            val track = this@GrandpaSwimmingScene.arenaActor.trackAt(0)
            // Finishes when track 0 is gone or its clip has completed.
            if (track == null) {
                this.finish()
            } else if (track.isComplete) {
                this.finish()
            }
        }

        override fun onStop() {
            this.actor.setPseudoZ(Float.NaN)
        }
    }

    inner class DiveState : Command() {
        override fun getLabel(): String = "dive"

        override fun execute() {
            getTracker().playNamed(0, "swimming/dive", false)
            val sv = this@GrandpaSwimmingScene.splash
            // The splash is set at the actor's x, height 10 and one unit below the actor's z.
            sv.worldX = this.actor.worldX
            val sv2 = this@GrandpaSwimmingScene.splash
            sv2.worldY = 10.0f
            val sv3 = this@GrandpaSwimmingScene.splash
            sv3.worldZ = this.actor.worldZ - 1.0f
            // The splash track is cleared and animation2 is queued with a 0.6 delay so it follows
            // the start of the dive clip.
            this@GrandpaSwimmingScene.splash.spine.state.clearTrack(0)
            this@GrandpaSwimmingScene.splash.spine.state.addAnimation(0, "animation2", false, 0.6f)
        }

        override fun update(dt: Float) {
            // Keeps the swim wake hidden on every frame of the dive.
            this@GrandpaSwimmingScene.splashLoop.alpha = 0.0f
            val track = this@GrandpaSwimmingScene.arenaActor.trackAt(0)
            if (track == null) {
                this.finish()
            } else if (track.isComplete) {
                this.finish()
            }
            this.actor.setPseudoZ(this.actor.groundOffset)
        }

        override fun onStop() {
            this.actor.setPseudoZ(Float.NaN)
        }
    }

    inner class TryWaterState : Command() {
        override fun getLabel(): String = "try_water"

        override fun execute() {
            // Picks one of the two test clips with equal chance.
            if (getRandom().nextBoolean()) {
                getTracker().playNamed(0, "swimming/testing_water", false)
            } else {
                getTracker().playNamed(0, "swimming/testing_water2", false)
            }
        }

        override fun update(dt: Float) {
            this@GrandpaSwimmingScene.splashLoop.alpha = 0.0f
            val track = this@GrandpaSwimmingScene.arenaActor.trackAt(0)
            if (track == null || track.isComplete) {
                this.finish()
            }
        }
    }

    inner class ComeAshoreState : Command() {
        override fun getLabel(): String = "comeAshore"


        override fun execute() {
            val speed = this@GrandpaSwimmingScene.getMotion().getVelocity()
            val dir = Point2(0.0f)
            // Writes zero into the x and z components of the vector getVelocity returns and leaves
            // index 1 as it was.
            speed.values[0] = dir.values[0]
            speed.values[2] = dir.values[1]
            getTracker().playNamed(0, "swimming/get_out_of_water", false)
            // The shake clip is queued to follow the climb-out clip on track 0.
            getTracker().addNamed(0, "swimming/shake_after_water", false, true)
        }

        override fun update(dt: Float) {
            val entry = getSpineObject().state.getCurrent(0)
            if (entry?.animationName == "swimming/get_out_of_water") {
                // Only during the climb-out clip, the actor drifts towards negative x by 33 ×
                // 1.5624999, about 51.6 units per second.
                this.actor.worldX = this.actor.worldX - (dt * 33.0f * 1.5624999f)
            }
            val track = this@GrandpaSwimmingScene.arenaActor.trackAt(0)
            if (track != null && track.isComplete) {
                this.finish()
            }
        }
    }

    inner class SwimState(private val pixels: Int) : Command() {
        override fun getLabel(): String = "swim"

        private var targetX = 0.0f
        private var swimDeltaX = 0.0f

        override fun execute() {
            val start = this@GrandpaSwimmingScene.getNavigator().getNode(40).position
            // targetX is measured from node 40, not from the actor. pixels 550 gives node 40's x
            // plus about 859.4, and 120 gives plus 187.5.
            this.targetX = start.values[0] + (pixels * 1.5624999f)
            // swimDeltaX is used only for its sign, which sets the swim direction.
            this.swimDeltaX = this.targetX - this.actor.worldX
            getTracker().playNamed(0, "swimming/swim_start", false)
            getTracker().addNamed(0, "swimming/swim", true, true)
            this@GrandpaSwimmingScene.splashLoop.playOnTrack(0, "animation", true, false)
            this@GrandpaSwimmingScene.splashLoop.alpha = 0.5f
            this@GrandpaSwimmingScene.splashLoop.spine.visible = true
            this@GrandpaSwimmingScene.splashLoop.visible = true
        }

        override fun update(dt: Float) {
            val v = this.actor
            // Speed is 80 × 1.5624999, about 125 units per second at effectiveScale 1. The wake
            // trails about 54.7 units behind the actor.
            v.worldX = v.worldX + (Math.signum(this.swimDeltaX) * dt * 80.0f * 1.5624999f * this@GrandpaSwimmingScene.arenaActor.effectiveScale)
            this@GrandpaSwimmingScene.splashLoop.worldX = this.actor.worldX - (Math.signum(this.swimDeltaX) * 35.0f * 1.5624999f)
            this@GrandpaSwimmingScene.splashLoop.worldZ = this.actor.worldZ
            // Finishes on the first frame the actor reaches or passes targetX in its direction of
            // travel, and hides the wake then.
            if (this.swimDeltaX > 0.0f && this.actor.worldX >= this.targetX) {
                this.finish()
                this@GrandpaSwimmingScene.splashLoop.alpha = 0.0f
            } else if (this.swimDeltaX < 0.0f && this.actor.worldX <= this.targetX) {
                this.finish()
                this@GrandpaSwimmingScene.splashLoop.alpha = 0.0f
            }
            this.actor.setPseudoZ(this.actor.groundOffset)
        }

        override fun onStop() {
            this.actor.setPseudoZ(Float.NaN)
        }
    }

    inner class SurfaceState(private val dir: Int) : Command() {
        override fun getLabel(): String = "surface"


        override fun execute() {
            // scheduleSwimSequence passes 2 for the outgoing lap and 1 for the return.
            this@GrandpaSwimmingScene.setActorDirection(dir)
            getTracker().playNamed(0, "swimming/float", false)
            val sv = this@GrandpaSwimmingScene.splash
            sv.worldX = this.actor.worldX
            val sv2 = this@GrandpaSwimmingScene.splash
            sv2.worldY = 10.0f
            val sv3 = this@GrandpaSwimmingScene.splash
            sv3.worldZ = this.actor.worldZ - 1.0f
            // Unlike DiveState, this replaces the splash track at once, with no delay.
            this@GrandpaSwimmingScene.splash.spine.state.setAnimation(0, "animation2", false)
        }

        override fun update(dt: Float) {
            this@GrandpaSwimmingScene.splashLoop.alpha = 0.0f
            val track = this@GrandpaSwimmingScene.arenaActor.trackAt(0)
            if (track == null || track.isComplete) {
                this.finish()
            }
            this.actor.setPseudoZ(this.actor.groundOffset)
        }

        override fun onStop() {
            this.actor.setPseudoZ(Float.NaN)
        }
    }


    // Swims a few rounds, then comes ashore and goes home
    override fun onIdle() {
        // stage counts the swim rounds left. With stage 3, three rounds are queued and the fourth
        // idle call sends him home.
        if (this.stage == 0) {
            this.scheduleDiveSequence()
        } else {
            this.scheduleSwimSequence()
            this.stage -= 1
        }
    }


    private fun resetRunProfile(it: Script) {
        getHuman().setGaitRun(getHuman().runAction)
    }

    private fun restoreDefaultRunProfile(it: Script) {
        getHuman().setGaitRun(this.defaultRunProfile)
    }

    override val scale: Float get() {
        return this.runMultiplier
    }

    override fun getBlendTime(curAnim: String, targetAnim: String): Float {
        // Specific target clips are checked first. The swim-to-idle 0.5 applies only when none of
        // them matched, and any home_out target snaps with 0.
        if (targetAnim == "swimming/float") {
            return 0.0f
        } else if (targetAnim == "swimming/swim_start") {
            return 0.2f
        } else if (targetAnim == "swimming/swim") {
            return 0.0f
        } else if (targetAnim == "swimming/run") {
            return 0.3f
        } else {
            if (curAnim == "swimming/swim" && targetAnim == "swimming/idle") {
                return 0.5f
            }
            return if (targetAnim.startsWith("home_out")) {
                0.0f
            } else {
                super.getBlendTime(curAnim, targetAnim)
            }
        }
    }

    override fun onReset() {
        // Restores the run profile saved in onSetup.
        getHuman().setGaitRun(this.defaultRunProfile)
    }

    private fun returnToHomeRun(it: Script) {
        getHuman().resetGait()
    }


    override fun isFinished(): Boolean {
        // Finished only when nothing is queued and no command is running.
        return getQueue().isEmpty() && !getQueue().isActive()
    }

    /**
     * nextInt excludes the upper bound, so there are 2 to 4 rounds.
     */
    private var stage = Random.nextInt(2, 5)
    private fun scheduleSwimSequence() {
        // One round: wait 3 to 5 s, surface facing 2, idle, swim to node 40 plus 550 scaled, dive,
        // wait, surface facing 1, idle, swim to node 40 plus 120 scaled, dive.
        val delay = getRandom().nextLong(3000L, 5000L)
        this.addCommand(DelayAction(delay))
        this.addCommand(SurfaceState(2))
        this.addCommand(IdleSwimState(getRandom().nextLong(1000L, 5000L)))
        this.addCommand(SwimState(550))
        this.addCommand(DiveState())
        this.addCommand(DelayAction(getRandom().nextLong(3000L, 5000L)))
        this.addCommand(SurfaceState(1))
        this.addCommand(IdleSwimState(getRandom().nextLong(1000L, 5000L)))
        this.addCommand(SwimState(120))
        this.addCommand(DiveState())
    }

    private lateinit var defaultRunProfile: GuideItem
    override fun onSetup() {
        // Saved before any gait change, so restoreDefaultRunProfile and onReset can return to it.
        this.defaultRunProfile = getHuman().getRunProfile()
        getMotion().setInertiaMode(SpineActor.InertiaMode.INERTIA)
        val pluh = getHuman().getWoodcutBehavior()
        pluh.loadAsync()
        // splash and splashLoop start loading here and are used by the states later.
        this.splash = pluh
        val spl = getHuman().getWellBehavior()
        spl.loadAsync()
        this.splashLoop = spl
        val startPos = getNavigator().getNode(2).position
        // Starts hidden at node 2 with z two units further on; HomeRunOutState makes him visible.
        getView().worldX = startPos.values[0]
        getView().worldZ = startPos.values[1] + 2.0f
        getView().visible = false
        this.splashSound = actorModel.audio.loadSound("village/village_splash.ogg")
        getHuman().setClothSkin(getHuman().nakedFlowersCloth)
        // With flag 1 he starts at node 18, offset (0, 40). Otherwise 70% of the time he runs out
        // of the door on the run gait to offset (-50, 40); the rest of the time he walks to offset
        // (50, 40) and tests the water.
        if (this.hasFlag(1)) {
            this.spawnAtNode(18, 0.0f, 40.0f)
            this.setActorDirection(2)
        } else if (Random.nextFloat() < 0.7f) {
            this.addCommand(WaitDoorCommand())
            this.addCommand(ScriptHuman.SpawnCommand())
            this.addCommand(HomeRunOutState())
            this.addCommand(WalkScript("run"))
            this.addCallback { resetRunProfile(it) }
            this.addCommand(ScriptedWalk(18, Point2(-50.0f, 40.0f)))
            this.addCallback { restoreDefaultRunProfile(it) }
            this.addCommand(WalkScript("walk"))
        } else {
            this.resetPose()
            // The stretch is added only when playerState is enabled and the human carries nothing.
            if (playerState.isEnabled()) {
                if (!this.human.hasCarryItem()) {
                    this.addCommand(StretchAction())
                }
            }
            this.addCommand(WalkScript("walk"))
            this.addCommandNow(CommandGo(18, Point2(50.0f, 40.0f)))
            this.addCommand(TryWaterState())
        }
        // Every entry path ends with the jump into the water.
        addCommand(JumpState())
    }


    private fun scheduleDiveSequence() {
        // After a 500 ms pause he surfaces facing 1, climbs out and resets his gait. He then walks
        // to node 2 and goes in through a waiting HomeDoorTask before EndAction.
        this.addCommand(DelayAction(500L))
        this.addCommand(SurfaceState(1))
        this.addCommand(ComeAshoreState())
        this.addCallback { returnToHomeRun(it) }
        this.addCommandNow(CommandGo(2))
        this.addCommand(WaitDoorCommand())
        val door = GrandpaHomeScene.HomeDoorTask(getHuman())
        door.setWaiting(true)
        addCommand(door)
        this.addCommand(EndAction())
    }

    companion object {
    }

    /**
     * Reading these before onSetup assigns them throws UninitializedPropertyAccessException.
     */
    lateinit var splash: SpineActor
    lateinit var splashLoop: SpineActor
    private lateinit var splashSound: AudioHandle

}
