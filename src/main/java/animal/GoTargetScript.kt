/*
 * Drives an animal to an ArenaTarget. The script starts locked, with its command factory disabled.
 * onStart then takes one of three paths: apply the target at once, place the hidden animal and
 * walk it in, or (when already shown) optionally leave and re-enter on the target's level before
 * walking to it. queueTargetWalk builds the final CommandGo from the target's settings. When the
 * script goes idle, selectDirection picks an allowed direction, may hand control to the target's
 * renderer, and then runs changeDirection and startScript.
 */
package animal

import app.arena.ActivityResult
import app.arena.ArenaLevel
import app.arena.ArenaTarget
import app.arena.ScriptArenaActor
import actor.command.ChangeGaitCommand
import actor.command.CommandGo
import actor.command.IdleCommand
import actor.command.WalkScript
import geometry.Point2
import logging.Log
import app.ui.item.PlacementMode
import app.command.ScriptCommand
import app.ids.Random
import rs.core.MpLogger
import rs.core.formatStackTrace
import rs.lib.mp.gl.actor.Actor
import landscape.spine.SpineActor
import util.DirectionUtils
import app.walk.LevelLookup
import kotlin.math.abs

class GoTargetScript(override val target: ArenaTarget) : AnimalScript("goTargetAnimal") {
    /**
     * When true, onStart applies the target directly and skips both walk paths, the same as flag
     * 1.
     */
    var skipCheck = false

    /** A forced walk cannot be interrupted. */
    fun setForced(forced: Boolean) {
        locked = forced
    }
    private var debug2 = MpLogger.rd
    /**
     * Passed to setInstantMove of the CommandGo built in queueTargetWalk; nothing shown here
     * changes it from true.
     */
    private var immediate = true
    /**
     * Captured only when MpLogger.rd is on, so the constructor's call stack can be logged if the z
     * check in the actor setter fails.
     */
    private val creationStack: RuntimeException? = if (MpLogger.rd) RuntimeException() else null

    init {
        locked = true
        commandFactory.setEnabled(false)
        // Runs at construction, before any actor is assigned.
        target.checkResolvable()
    }

    override var actor: Actor
        get() = super.actor
        set(value) {
            // The z check needs arenaActor, so it runs only after super.actor is set. A resolved z
            // above 2000 logs the target, z, actor name and any captured stack, then throws.
            super.actor = value
            val resolvedZ = target.resolveZ(arenaActor)
            if (resolvedZ > 2000.0f) {
                Log.putString("target", target.toString())
                Log.putFloat("resolvedZ", resolvedZ)
                Log.putString("actor.name", actor.name)
                creationStack?.let { Log.putString("construction stack", it.formatStackTrace()) }
                throw IllegalStateException("Unexpectedly large z")
            }
        }

    /**
     * Every activity check passes, unlike TransitionScript, which rejects all.
     */
    override fun checkActivity(activityId: String): ActivityResult =
        ActivityResult.PASS

    override fun onIdle() {
        selectDirection()
    }

    override fun resumeWalk() {
        // The target is reactivated only once the script has started, since onStart deactivates
        // it.
        if (isStarted) {
            target.activate()
        }
        animal.gaitName = "walk"
    }

    override fun onStart() {
        super.onStart()
        // A label held here is released in selectDirection, which first checks that it is still
        // the held animation.
        val label: String? = target.getLabel()
        if (label != null) {
            animal.holdAnimation(label)
        }
        // Captured before the next two lines change idle and visibility. It is false only when the
        // actor was idle and hidden, and that case takes the placed-entry path.
        val isVisible = (!arenaActor.isIdle || arenaActor.isVisible)
        if (arenaActor.isIdle) arenaActor.activate()
        if (arenaActor.isVisible.not()) arenaActor.isVisible = true
        target.deactivate()
        var dir: Int
        // With flag 1 or skipCheck, the animal is put on the target with target.apply and goes
        // straight to direction selection, with no walk.
        if (hasFlag(1) || skipCheck) {
            target.apply(arenaActor)
            selectDirection()
        } else {
            if (isVisible.not()) {
                // The hidden animal faces the target's direction, or a random one when that is 0,
                // moves to the target level if one is defined, then walks in.
                dir = target.getDirection2()
                if (dir == 0) {
                    dir = DirectionUtils.randomDirection()
                }
                animal.direction = dir
                if (target.getLevelId() != ArenaLevel.LevelId.UNDEFINED_ID) {
                    animal.levelId = target.getLevelId()
                }
                animal.faceDefaultDirectionX()
                queueTargetWalk()
            } else {
                // Already shown but on another defined level: prepareWalk first walks the animal
                // off and switches its level.
                if (target.getLevelId() != ArenaLevel.LevelId.UNDEFINED_ID && target.getLevelId() != currentLevelId) {
                    prepareWalk()
                }

                // Runs after everything queued above, so the level switch from prepareWalk is done
                // before the walk to the target. If the script has already finished by then, it
                // just finishes.
                addCallback {
                    if (isFinished()) {
                        finish()
                        return@addCallback
                    }
                    commandFactory.inertiaMode = SpineActor.InertiaMode.NO_INERTIA

                    animationName?.let { animal.gaitName = it }
                    if (target.getLevelId() != ArenaLevel.LevelId.UNDEFINED_ID) {
                        animal.levelId = target.getLevelId()
                    }
                    animal.isVisible = true
                    val pose = animal.pose
                    add(animal.poseActivity(pose))

                    val resolveZ = target.usesZ()

                    // For a target that uses z, an instant CommandGo with no destination is run
                    // and the script is started, skipping queueTargetWalk.
                    if (resolveZ) {
                        val script1 = CommandGo()
                        script1.setInstantMove(true)
                        runScript(script1)
                        startScript()
                        return@addCallback
                    }
                    val position = target.resolvePosition(animal)
                    val x = position.second
                    val coordinate = position.first
                    val z = target.resolveZ(animal)
                    val animal2 = animal
                    // Only a playable animal gets the turn and overshoot from walkToX.
                    // position.second is passed as its direction parameter.
                    if (animal2.isPlayableFlag()) {
                        walkToX(coordinate, z, x)
                    }
                    queueTargetWalk()
                }
            }
        }
    }

    var animationName: String? = null

    /**
     * Queues the exit from the current level in this order: stand, maybe turn, run off-screen,
     * hidden switch to the target level and direction, then wait the travel time.
     */
    private fun prepareWalk() {
        add(animal.poseActivity(CatPose.STAND))
        var walkDirection: Int = animal.direction

        // Leave through the side whose off-screen point is clearly closer.
        if (abs(animal.worldX - animal.getOffViewportWorldX(DirectionUtils.opposite(walkDirection))) + 100.0f <
            abs(animal.worldX - animal.getOffViewportWorldX(walkDirection))
        ) {
            // Example: worldX 500, opposite off-screen point 0, facing-side point 1200. Since 500
            // + 100 < 700, the animal turns around.
            walkDirection = DirectionUtils.opposite(walkDirection)
        }
        // A target direction overrides the choice above, so the animal leaves opposite to the way
        // it must face on arrival.
        if (target.getDirection2() != 0) {
            walkDirection = DirectionUtils.opposite(target.getDirection2())
        }
        if (walkDirection != animal.direction && animal.isPlayableFlag()) {
            add(TurnActivity(walkDirection))
        }
        if (animal.isRenderableFlag()) {
            add(ChangeGaitCommand("run"))
            add(WalkScript("run"))
        }
        val going = CommandGo()
        going.setInstantMove(true)
        runScript(going)
        addCallback {
            if (this@GoTargetScript.isFinished()) {
                this@GoTargetScript.finish()
                return@addCallback
            }
            animal.isVisible = false
            animal.levelId = target.getLevelId()
            // On arrival it faces the target direction, or back the way it left when the target
            // has none.
            animal.direction = if (target.getDirection2() != 0) target.getDirection2() else DirectionUtils.opposite(walkDirection)
            animal.faceDefaultDirectionX()
        }
        val durationTo: Long = animal.durationTo(target.getLevelId())
        // A zero duration adds no delay.
        if (durationTo != 0L) {
            addDelay(durationTo)
        }
    }

    /**
     * Turns toward walkToX if needed. When a non-zero direction differs from the walking
     * direction, the animal walks to a point 50 units past walkToX, signed by the walking
     * direction, and stops facing that direction.
     */
    fun walkToX(walkToX: Float, resolveZ: Float, direction: Int) {
        val dx: Float = walkToX - animal.worldX
        val associatedDirection: Int = DirectionUtils.fromX(dx)
        // No turn is added when dx is 0, when fromX yields 0, or when the animal already faces
        // that way.
        if (kotlin.math.abs(dx) > 0.0f && animal.direction != associatedDirection && associatedDirection != 0) {
            add(TurnActivity(associatedDirection))
        }
        val shouldStopAfterDirectionChange =
            direction != 0 && associatedDirection != direction && abs(
                dx
            ) > 0.0f
        if (shouldStopAfterDirectionChange) {
            val script1 = CommandGo(Point2(walkToX + DirectionUtils.sign(associatedDirection) * 50.0f, resolveZ))
            script1.setStopMode(PlacementMode.AFTER_DST)
            script1.setWithStop(false)
            script1.setForceStop(true)
            script1.setPrecise(false)
            script1.setTargetDirection(direction)
            runScript(script1)
        }
    }

    /**
     * Requires a defined current level. For an Animal and a valid direction, it runs a
     * TransitionScript, refusing direction 3 on BACKYARD and 4 on ABOVE_ROAD; otherwise it only
     * turns if the direction differs.
     */
    private fun changeDirection(direction: Int) {
        check(animal.villageLevel.levelId != ArenaLevel.LevelId.UNDEFINED_ID)

        val animal2 = arenaActor as? Animal
        if (animal2 != null && DirectionUtils.isValid(direction)) {
            if (direction == 3 && animal2.villageLevel.levelId == LevelLookup.AreaType.BACKYARD) {
                Log.putString("animal.name", animal2.name)
                Log.putString("target", target.toString())
                throw IllegalStateException("up from backyard")
            }
            if (direction == 4 && animal2.villageLevel.levelId == LevelLookup.AreaType.ABOVE_ROAD) {
                Log.putString("animal.name", animal2.name)
                throw IllegalStateException("down from above_road")
            }
            runScript(TransitionScript(direction))
        } else if (direction != actorDirection) {
            add(TurnActivity(direction))
        }
    }

    /**
     * Picks at random one of the target's direction limits that match the current direction. The
     * resulting direction may be null, and then no direction change follows.
     */
    private fun selectDirection() {
        val directionsAllowed: MutableList<ArenaTarget.DirectionLimit> = mutableListOf()
        target.getRanges().forEach { limit ->
            if (limit.matchesLimit(actorDirection)) {
                directionsAllowed.add(limit)
            }
        }
        val inDirections = directionsAllowed.toTypedArray()
        val direction: Int? = Random.pick(inDirections)?.direction
        var outDirections = ""

        if (direction == 3 && animal.villageLevel.levelId == LevelLookup.AreaType.BACKYARD) {
            Log.putString("animal.name", animal.name)
            Log.putString("target.level", target.getLevelId().getAsString())
            Log.putString("target", target.toString())
            Log.putString("direction", DirectionUtils.toName(actorDirection))
            target.getRanges().forEach { outDirections = "$outDirections, $it" }
            Log.putString("outDirections", outDirections)
            throw IllegalStateException("up from backyard")
        }
        if (direction == 4 && animal.villageLevel.levelId == LevelLookup.AreaType.ABOVE_ROAD) {
            Log.putString("animal.name", animal.name)
            Log.putString("target.level", target.getLevelId().getAsString())
            Log.putString("target", target.toString())
            Log.putString("direction", DirectionUtils.toName(actorDirection))
            target.getRanges().forEach {
                outDirections = "$outDirections, $it"
            }
            Log.putString("outDirections", outDirections)
            throw IllegalStateException("down from above_road")
        }
        // A target that can't activate gets no renderer step; the direction is applied and the
        // script restarts at once.
        if (target.canActivate().not()) {
            direction?.let { changeDirection(it) }
            startScript()
            return
        }
        // A defined target level must equal the animal's current level at this point; a mismatch
        // throws with both ids.
        if (target.getLevelId() != ArenaLevel.LevelId.UNDEFINED_ID) {
            val animal = arenaActor as? Animal
            if (animal != null && target.getLevelId() != animal.villageLevel.levelId) {
                throw IllegalStateException("target.getLevelId()=" + target.getLevelId() + " mismatch to s.level.id=" + animal.villageLevel.levelId + ", target=" + target::class)
            }
        }
        val renderer = target.getRenderer()
        if (renderer == null) {
            direction?.let { changeDirection(it) }
            startScript()
            return
        }
        (renderer as? ScriptArenaActor)?.let { scriptFactory ->
            scriptFactory.mask = mask
            // The label held in onStart is released from the animal and passed to the renderer as
            // its secondAnimation.
            val label: String? = target.getLabel()
            if (label != null) {
                if (label != animal.heldAnimation) {
                    throw IllegalStateException("Check failed.")
                }
                animal.releaseHeldAnimation()

                scriptFactory.secondAnimation = label
            }
        }

        // The direction change and restart wait until the renderer signals finish.
        renderer.onFinishSignal.add {
            direction?.let { changeDirection(it) }
            startScript()
        }

        // The command processor must be idle before the renderer's ScriptCommand is enqueued.
        if (commandProcessor.isExecuting) {
            throw IllegalStateException("Check failed.")
        }
        enqueueCommand(ScriptCommand(renderer))
    }

    /**
     * Maps the target's snap, mode, absolute and pinned settings onto the CommandGo's stop, stop
     * mode, force stop and precise options, then queues a zero-length IdleCommand after the walk.
     */
    fun queueTargetWalk() {
        val position = target.resolvePosition(animal)
        val x = position.second
        val coordinate = position.first
        val z = target.resolveZ(animal)
        val script1 = CommandGo(Point2(coordinate, z))
        script1.setWithStop(target.isSnapEnabled())
        script1.setStopMode(target.getMode())
        script1.setForceStop(target.isAbsolute())
        script1.setPrecise(target.isPinned())
        script1.setTargetDirection(x)
        script1.setInstantMove(immediate)
        runScript(script1)
        add(IdleCommand(0L))
    }

    /** Skips the walk: the animal is put on the target directly. */
    @JvmName("putSkipCheck")
    fun setSkipCheck(value: Boolean) {
        skipCheck = value
    }
}
