/*
 * Runs a photo session in which grandpa takes pictures and grandma poses. The two thinking methods
 * share one counter: grandpa acts only on odd values and grandma only on even ones, and each
 * increments it, so they take turns. onCounterStep rolls the pause, shot and pose animations for
 * the next turns, including a one-time fatality shot. halfCounter 0 starts the session, and when
 * it reaches maxSteps grandpa plays the end with a sweat animation while grandma dances, then both
 * call extractAI. The two action classes place the actors using poseCount and layer from
 * rollPoseState, and send an actor away if either one leaves the activity.
 */
package app.grandma

import actor.command.ExitCommand
import app.arena.ArenaTarget
import app.arena.ScriptArenaActor
import app.command.ClearCommand
import app.command.PlayAnimationCommand
import app.ids.RandomPicker
import app.village.grandma.GrandmaActor
import app.village.grandma.GrandmaScript
import app.village.human.GoTargetHumanCommand
import app.walk.LevelLookup
import grandpa.Grandpa
import grandpa.GrandpaScene2
import kotlin.random.Random
import util.DirectionUtils
import script.Script
import time.units.AnimationNames
import time.units.DelegateFactory
import village.DefaultTarget

class PhotoActivity(val grandpa: Grandpa, val grandma: GrandmaActor) :
    VillageActorBase(grandpa, grandma) {
    companion object {
        /**
         * onCounterStep reads entries 3 and 4 directly, so this list needs at least five names.
         */
        private val poseAnims = AnimationNames.buildNames("photo/pose_", 6, 1)
        /**
         * onCounterStep checks the picked pause's index against 3.
         */
        private val pauseAnims = AnimationNames.buildNames("photo/pause_", 4, 1)
        private val sweatAnims = arrayOf("mini_scene/sweat")
    }

    val folder: String = "photo"
    var poseCount = 2
        private set
    private var layer = LevelLookup.AreaType.ABOVE_ROAD
    /**
     * The node id comes from the layer: 0 for ABOVE_ROAD and 51 for TREE.
     */
    private val layerOffset
        get() = when (layer) {
            LevelLookup.AreaType.ABOVE_ROAD -> 0
            LevelLookup.AreaType.TREE -> 51
            else -> 0
        }

    fun rollPoseState() {
        // A 50/50 roll of 1 or 2. Both action classes use it to set direction and side.
        poseCount = if (Random.nextBoolean()) 1 else 2
        val direction = RandomPicker(
            0.5f to LevelLookup.AreaType.ABOVE_ROAD,
            0.4f to LevelLookup.AreaType.TREE
        )
        layer = direction.pick()
    }

    /**
     * Fixed once per session at 10 to 19, because the upper bound of nextInt is exclusive.
     */
    private val maxSteps = Random.nextInt(10, 20)
    /**
     * Keeps the fatality shot to at most one per session.
     */
    private var fatalityShown = false


    private var pausing = false
    /**
     * The three names are assigned in onCounterStep. animNamePause is set only when pausing is
     * true, and it is read only then.
     */
    private lateinit var animNamePause: String
    private lateinit var animNameShoot: String
    private lateinit var animNamePose: String

    override fun onBeforeStart() {
        // NaN clears any lighting override before the session starts. FlashAnim sets it to 1
        // during a flash.
        grandpa.lightFraction = Float.NaN
        grandma.lightFraction = Float.NaN
    }

    override fun onThinkingA(s: ScriptArenaActor) {
        require(s is GrandpaScene2)
        if (counter % 2 == 0) return
        counter++
        if (halfCounter == 0) {
            s.addCommand(ClearCommand())
            // halfCounter 0 is the opening turn and plays only the start animation.
            s.playAnimation("photo/start")
        } else if (halfCounter >= maxSteps) {
            s.addCommand(ClearCommand())
            fun finishWithSweat(s: ScriptArenaActor, it: Script) {
                s.playAnimation("photo/end")
                s.playAnimation(app.ids.Random.pick(sweatAnims))
                // Once both have played, commands are cleared before extractAI so no queued
                // animation outlives the activity.
                s.addCallback {
                    s.arenaActor.clearCommands()
                    s.extractAI()
                }
            }
            s.addCallback {
                finishWithSweat(s, it)
            }
        } else {
            if (pausing) {
                s.addCommand(ClearCommand())
                // When a pause was rolled, it plays before the shot.
                s.playAnimation(animNamePause)
            }
            s.addCommand(ClearCommand())
            s.addCommand(FlashAnim(animNameShoot))
        }
    }

    override fun onThinkingB(s: ScriptArenaActor) {
        require(s is GrandmaScript)
        if (counter % 2 != 0) return
        counter++
        if (halfCounter == 0) {
            s.addCommand(ClearCommand())
        } else if (halfCounter >= maxSteps) {
            s.addCommand(ClearCommand())
            fun finishQuietly(s: ScriptArenaActor, it: Script) {
                s.arenaActor.clearCommands()
                s.extractAI()
            }
            // Grandma's finish is a three-part happy dance, then finishQuietly clears her commands
            // and calls extractAI.
            s.playAnimation("dance/happy/start")
            s.playAnimation("dance/happy/default")
            s.playAnimation("dance/happy/end")
            s.addCallback {
                finishQuietly(s, it)
            }
        } else {
            if (pausing) {
                s.addCommand(ClearCommand())
                s.playAnimation(animNamePause)
            }
            s.addCommand(ClearCommand())
            s.playAnimation(animNamePose)
        }
    }


    override fun onCounterStep() {
        // No pause can happen while halfCounter is 0 or 1. After that, each step has a 50% chance
        // of a pause.
        pausing = halfCounter > 1 && Random.nextFloat() < 0.5f
        val k = if (pausing) {
            animNamePause = pauseAnims.random()
            // k is the index of the chosen pause, or -1 when there is no pause.
            pauseAnims.indexOf(animNamePause)
        } else -1
        animNameShoot = app.ids.Random.pick(poseAnims)
        animNamePose = app.ids.Random.pick(poseAnims)
        // Pause index 3 restricts grandma's pose to entry 3 or 4 of poseAnims. The shot stays
        // random.
        if (k == 3) animNamePose = poseAnims[if (Random.nextBoolean()) 3 else 4]
        // There is a 10% chance on each step until it happens once. It overrides both the shot and
        // the pose with the fatality animation.
        if (!fatalityShown && Random.nextFloat() < 0.1f) {
            fatalityShown = true
            animNameShoot = "photo/fatality"
            animNamePose = "photo/fatality"
        }
    }

    inner class FlashAnim(animName: String) : PlayAnimationCommand(animName) {
        private val shotAnimName = animName
        /**
         * The block receives the new flash value: true lights grandpa at 1, false sets him back to
         * NaN, and grandma takes grandpa's lightFraction2.
         */
        private var flash by DelegateFactory.onEventFire(false) {
            grandpa.lightFraction = if (it) 1f else Float.NaN
            grandma.lightFraction = grandpa.lightFraction2
        }

        init {
            // Only the flash_on and flash_off animation events change the flash. All other events
            // are ignored.
            onEvent = {
                if (it == "flash_on") {
                    flash = true
                }
                if (it == "flash_off") {
                    flash = false
                }
            }
        }
    }

    inner class GrandmaPhotoAction : ArenaTarget() {
        override fun getRenderer(): Script = GrandmaPhotoState()

        init {
            // poseCount (1 or 2) sets grandma's facing and which side her 200-unit x offset falls
            // on.
            direction = DirectionUtils.facingOf(poseCount)
            nodeId = (layerOffset)
            xOffset = DirectionUtils.signOf(poseCount) * 200f
            pinned = true
        }

        inner class GrandmaPhotoState : GrandmaScript("grandma-photo") {
            override fun acceptsBaseAnim(baseAnim: String): Boolean {
                return false
            }

            override fun onIdle() {
                // If either actor has left the activity, grandma walks to a pinned default target
                // and the script exits.
                if (!actor.isActivityActive(folder) || !grandpa.isActivityActive(folder)) {
                    val grandpaa = DefaultTarget()
                    grandpaa.pinned = true
                    pushCommand(GoTargetHumanCommand(grandpaa))
                    addCommand(ExitCommand())
                } else if (grandpa.goingActivity2 == folder) {
                    playAnimation("idle/0")
                }
            }

            override fun onEnter() {
                actor.enterGoingActivity2()
            }
        }
    }

    inner class GrandpaPhotoAction : ArenaTarget() {
        override fun getRenderer(): Script = GrandpaPhotoState()

        init {
            nodeId = (layerOffset)
            // Grandpa's direction takes poseCount directly, while grandma's goes through facingOf.
            direction = poseCount
            pinned = true
        }

        inner class GrandpaPhotoState : GrandpaScene2("grandpa-photo") {
            override fun acceptsBaseAnim(baseAnim: String): Boolean {
                return false
            }

            override fun onIdle() {
                // This is the same exit check as grandma's, applied to actor and grandpaPos.
                if (!actor.isActivityActive(folder) || !grandpaPos.isActivityActive(folder)) {
                    val grandpaa = DefaultTarget()
                    grandpaa.pinned = true
                    pushCommand(GoTargetHumanCommand(grandpaa))
                    addCommand(ExitCommand())
                } else if (grandpaPos.goingActivity2 == folder) {
                    playAnimation("mini_scene/scratch_head")
                } else {
                    // When neither case applies, grandpa joins this PhotoActivity from a callback.
                    fun onScratchDone(a: GrandpaPhotoState, it: Script) {
                        a.joinActivity(this@PhotoActivity)
                    }
                    addCallback {
                        onScratchDone(this, it)
                    }
                }
            }

            override fun onEnter() {
                grandpa.enterGoingActivity2()
            }
        }
    }
}
