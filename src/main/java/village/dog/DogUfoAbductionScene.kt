/*
 * Drives the dog's part of a UFO abduction by queueing manhole-relative clips separated by pauses
 * and callbacks. Before start, the dog is detached from the UFO rig, and its animation queue,
 * mouth slot and bark controller are cleared. onInit then picks at random whether the mouth setup
 * runs and which way the dog flies. The A sequence ends with a fly command whose listener sets
 * abductionDone. The B sequence ties the dog to the UFO's rope_end slot and loops a fly clip until
 * that same flag is set. Both sequences end by releasing the actor and completing the script.
 */
package village.dog

import actor.command.CommandGo
import app.abduction.AbductionScenario
import app.abduction.DogFlyCommand
import app.abduction.NapTask
import app.abduction.Ufo
import app.abduction.UfoPartnerActivity
import app.arena.ArenaActor
import app.arena.ScriptArenaActor
import app.command.ActorTaskWrapper
import app.command.FlyCommand
import app.command.NamedAnimationCommand
import app.command.PauseCommand
import app.command.PlayAnimationCommand
import util.DirectionUtils
import geometry.Point2
import geometry.Vector3
import app.landscape2.Landscape
import rs.core.MpLogger
import random.RandomSource

/**
 * Dog side of the ufo abduction activity.
 */
class DogUfoAbductionScene(
    ufo: Ufo,
    private val dog: DogActor,
) : UfoPartnerActivity(ufo, dog) {
    /**
     * Shared between the two sequences: set by the fly command's listener in onThinkingA and read
     * as the stop condition of the looped fly_1 in onThinkingB.
     */
    private var abductionDone = false
    /**
     * Chosen at random in onInit; when true, onThinkingB adds the bark-controller mouth setup
     * instead of hiding the actor.
     */
    private var mouthEnabled = false
    /**
     * Replaced in onInit. Its sign gives the x of the fly vector, and the mouth setup turns it
     * into the dog's facing.
     */
    private var direction = 2

    companion object {
        private val ufoStartOffset = Point2(-902f, 1622f)
        /**
         * Offset of the dog from rope_end. Its x is mirrored by the dog's facing, and both parts
         * are scaled into the UFO skeleton's units.
         */
        private val ropeEndOffset = Point2(0f, 0f)
    }

    override fun onBeforeStart() {
        // Clears any earlier rope attachment so the scene starts with the dog free.
        if (ufoSpine.hasAttachment(dog)) {
            ufoSpine.detachActor(dog)
        }
        // Undoes what the mouth setup installs: the mouth animation queue, the skeleton in the
        // mouth slot and the bark controller's place in the scene.
        dog.setAnimationQueue(emptyArray())
        dog.spine.removeSkeletonFromSlot("mouth")
        dog.barkController.removeFromParent()
    }

    override fun onInit() {
        mouthEnabled = RandomSource.nextBoolean()
        direction = DirectionUtils.randomDirection()
    }

    override fun onThinkingA(s: ScriptArenaActor) {
        // Throws IllegalArgumentException unless the script is a NapTask.
        require(s is NapTask)
        val manhole = s.arenaActor
        s.addCommand(PauseCommand())
        s.addPlay("${buildAnimationName(manhole, "down")}")
        s.addCommand(PauseCommand())
        s.addPlay("${buildAnimationName(manhole, "idle_free")}")
        s.addCommand(PauseCommand())
        // Chooses the start clip by the dog's current facing: direction 2 uses start, any other
        // uses start_right.
        s.addPlay("${buildAnimationName(manhole, if (dog.direction == 2) "start" else "start_right")}")
        s.addCommand(PauseCommand())
        s.addPlay("${buildAnimationName(manhole, "idle_up")}")
        s.addCommand(PauseCommand())
        s.addPlay("${buildAnimationName(manhole, "end")}")
        s.addCommand(PauseCommand())
        val command: FlyCommand = DogFlyCommand(0.2f)
        command.animationName = "fly/default_dog"
        // Flight is purely horizontal, along the sign of the direction picked in onInit.
        command.direction4 = Vector3(DirectionUtils.sign(direction).toFloat(), 0f, 0f)
        s.addCommandWithListener(command) { abductionDone = true }
        // Hides and unmirrors the actor and locks it idle. Release and complete come in a separate
        // later callback, so they run after this one.
        s.addCallback {
            s.arenaActor.setVisible(false)
            s.arenaActor.setMirrored(false)
            s.arenaActor.setIdleLocked(true)
        }
        s.addCallback {
            s.arenaActor.release()
            s.complete()
        }
    }

    /**
     * Configures activity scenario
     */
    override fun onThinkingB(s: ScriptArenaActor) {
        // Throws unless the script is an AbductionScenario, so the later casts to it cannot fail.
        require(s is AbductionScenario)
        val manhole = s.arenaActor
        s.addCommand(PauseCommand())
        s.addPlay("${buildAnimationName(manhole, "down")}")
        s.addCommand(PauseCommand())
        s.addPlay("${buildAnimationName(manhole, "idle_free")}")
        s.addCommand(PauseCommand())
        s.addPlay("${buildAnimationName(manhole, "start_1")}")
        // Attached between start_1 and start_2, so the rope holds the dog from start_2 on. Offsets
        // are multiplied by dog.screenScale / ufoSpine.screenScale; with scales 0.5 and 1, an
        // offset of 10 becomes 5.
        s.addCallback {
            // ties the ufo's rope_end slot to the dog
            ufoSpine.attachActor(
                dog,
                "rope_end",
                "rope_end",
                dog.directionSign * ropeEndOffset.toArray()[0] * dog.screenScale / ufoSpine.screenScale,
                ropeEndOffset.toArray()[1] * dog.screenScale / ufoSpine.screenScale,
            )
        }
        s.addPlay("${buildAnimationName(manhole, "start_2")}")
        s.addCommand(PauseCommand())
        s.addPlay("${buildAnimationName(manhole, "idle_up")}")
        s.addCommand(PauseCommand())
        s.addPlay("${buildAnimationName(manhole, "end")}")
        s.addCommand(PauseCommand())
        val command: PlayAnimationCommand = NamedAnimationCommand("${buildAnimationName(manhole, "fly_1")}", loop = true)
        // The loop ends only once the fly command in onThinkingA has set abductionDone.
        command.setStopCondition { abductionDone }
        s.addCommand(command)
        // Both branches end with the end delay. The mouth branch leaves the dog visible and sets
        // it up with the bark controller instead of hiding it.
        if (mouthEnabled) {
            val scenario = (s as AbductionScenario)
            addMouthSetup(scenario)
            addEndDelay(scenario)
        } else {
            s.addCallback {
                s.arenaActor.setVisible(false)
                s.arenaActor.setMirrored(false)
                s.arenaActor.setIdleLocked(true)
            }
            addEndDelay(s as AbductionScenario)
        }
        s.addCallback {
            s.arenaActor.release()
            s.complete()
        }
    }

    private fun addEndDelay(scenario: AbductionScenario) {
        // The delay is in milliseconds, before the final release callback: 5000 (5 s) when
        // MpLogger.rd is true, otherwise 60000 (one minute).
        scenario.addDelay(if (MpLogger.rd) 5000L else 60000L)
    }

    private fun addMouthSetup(scenario: AbductionScenario) {
        // The bark controller's async load is wrapped as a command, so the callback below runs
        // only after it.
        scenario.addCommand(ActorTaskWrapper(dog.barkController.loadAsync()))
        scenario.addCallback {
            // Turns the random direction into the dog's facing, then places it on the road in its
            // run idle.
            dog.direction = DirectionUtils.toDirection(direction)
            dog.faceDefaultDirectionX()
            dog.setLevelId(Landscape.Ground.ROAD)
            dog.setStanding(false)
            dog.setIdleLabel("run")
            val barkController = dog.barkController
            barkController.spine.setPlaying(true)
            barkController.setVisible(false)
            barkController.playAnimation("default", true)
            // Added to the scene container while hidden, then attached to the dog's mouth slot.
            // The y argument is the controller's scale over the dog's, negated; 0.5 over 1 gives
            // -0.5.
            scene.container.addChild(barkController)
            dog.setAnimationQueue(arrayOf("mouth"))
            dog.spine.attachActorToSlot(
                "mouth",
                "mouth",
                0f,
                -dog.barkController.scale / dog.scale,
                0f,
                0f,
                0f,
                0f,
                0f,
                0f,
                true,
                dog.barkController,
            )

            // Queued through insertCommand from inside the callback, flagged to move instantly.
            val c = CommandGo()
            c.instantMove = true
            scenario.insertCommand(c)
        }
    }

    private fun buildAnimationName(
        manhole: ArenaActor,
        name: String,
    ): String {
        // Picks the clip folder by actor type: a Ufo gives abduction/dog and a DogActor gives
        // scene/abduction. Any other actor throws IllegalStateException. For example, a DogActor
        // with "end" yields scene/abduction/end.
        val folder =
            when (manhole) {
                is Ufo -> "abduction/dog"
                is DogActor -> "scene/abduction"
                else -> throw IllegalStateException("Unexpected actor ${manhole.name}")
            }
        return "$folder/$name"
    }

    /**
     * Creates this activity for its ufo and actor; the actor must be a DogActor, or the cast
     * throws.
     */
    open class DogUfoAbductionSceneFactory : AbductionScenario("dogUfoAbduction") {
        override fun createApproachActivity(): DogUfoAbductionScene = DogUfoAbductionScene(ufo, actor as DogActor)

        override fun applyStartOffset() {
            // Shifts the start by 867.9 times the actor's world scale, signed by its facing,
            // before the base offset applies; scale 0.5 facing -1 gives -433.95.
            setXOffset(arenaActor.directionSign * arenaActor.worldScale * 867.9f)
            super.applyStartOffset()
        }
    }

    // The UFO's side runs this scene's own flight, not the partner animations of the approach.
    override fun thinkingA(me: ScriptArenaActor) = onThinkingA(me)
}
