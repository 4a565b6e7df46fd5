/*
 * Drives the cow's idle behavior: each idle call goes to an available gift, in the winter context
 * sometimes skates, or else returns the cow and walks away or grazes. The returning flag links
 * beginWander and resetCow, which send the cow offscreen, to onIdle, which brings it back. The
 * script also runs the UFO abduction and release sequence and accepts the milking activity by
 * placing the cow at its left edge.
 */
package app.cow

import actor.command.CommandGo
import actor.command.StopWalkCommand
import actor.command.ScriptedWalk
import animal.AnimalScript
import animal.GoTargetScript
import app.arena.ActivityResult
import app.arena.ArenaTarget
import app.command.ActorTaskWrapper
import app.command.ScriptCommand
import app.grandma.InteractionGrandmaCowMilk
import app.ids.Random
import app.walk.LevelLookup
import app.abduction.AbductionScript
import app.abduction.ReleaseScenario
import app.abduction.Ufo
import geometry.Point2
import kotlin.math.abs
import util.DirectionUtils
import random.RandomSource
import village.cattle.Cattle

class CowWander : AnimalScript("cow_wander") {

    /**
     * Set by setTargetActivity; when non-null, walkAway stops and queues an arrived scripted walk
     * instead of grazing.
     */
    private var targetActivity: String? = null

    private var returning: Boolean = false

    val cow: Cow
        get() = arenaActor as Cow

    init {
        needsInit = false
    }

    val ufo: Ufo
        get() = villageArena.ufo

    override fun onIdle() {
        val gi = createGiftInteraction()
        if (gi != null && gi.isAvailable()) {
            val tt = GoTargetScript(gi)
            tt.finished = true
            add(tt)
        } else if (contextName == "winter" && RandomSource.nextFloat() < 0.05f) {
            add(CowIceSkating())
        } else {
            if (this.returning) {
                val cow = this.cow
                cow.levelId = arenaMap.homeArea.levelId
                // While grazing, or while isNotWinter is false, the cow stays parked and retries
                // after 60 seconds, keeping returning set.
                if (cow.isGrazing() || !cow.isNotWinter()) {
                    addDelay(60000L)
                    return
                }
                this.returning = false
                if (!animal.isMirrored) {
                    animal.activate()
                }
                animal.startMotion()
            }
            this.walkAway()
        }
    }

    /**
     * Returns true, but each call also hides the animal and queues a new offscreen walk.
     */
    override fun isBlocking(): Boolean {
        animal.isVisible = false
        this.beginWander()
        return true
    }

    override fun onExit() {
    }

    fun walkAway() {
        if (this.hasDestination()) {
            add(StopWalkCommand())
            val scriptedWalk = ScriptedWalk()
            scriptedWalk.arrived = true
            add(scriptedWalk)
        } else {
            add(CowGrazeAction())
        }
    }

    /**
     * Half the time the cow keeps its direction and waits a random delay; otherwise it turns
     * around at once. Either way it then walks offscreen on the backyard level.
     */
    private fun beginWander() {
        this.returning = true
        val levelId = LevelLookup.AreaType.BACKYARD
        val direction: Int
        if (RandomSource.nextFloat() < 0.5) {
            direction = animal.direction
            addDelay(Cattle.randomDelay())
        } else {
            direction = DirectionUtils.opposite(animal.direction)
        }
        this.addOffscreenWalking(levelId, direction)
    }

    /**
     * Runs from onWanderEnd's callback. The cow gets a random direction on the home area, then
     * either waits as returning, reappears at its default x and walks away (50%), or waits as
     * returning after a random delay.
     */
    private fun resetCow() {
        if (animal.isMirrored) {
            animal.releaseResources()
        }
        setActorDirection(DirectionUtils.randomDirection())
        animal.levelId = arenaMap.homeArea.levelId
        if (cow.isGrazing() || !cow.isNotWinter()) {
            returning = true
        } else if (RandomSource.nextFloat() < 0.5f) {
            animal.placeAtDefaultX()
            walkAway()
        } else {
            returning = true
            addDelay(Cattle.randomDelay())
        }
    }

    fun onWanderEnd() {
        this.addCallback {
            resetCow()
        }
    }

    /**
     * Loads the UFO, then runs CowUfoAbduction; the rest runs only if that was not cancelled. The
     * cow and UFO get the activity name, and any AbductionScript on the UFO is queued. After 5
     * seconds the cow is released at a random x, on the far area when alone and on the home area
     * otherwise.
     */
    fun startUfoAbduction(alone: Boolean) {
        add(ActorTaskWrapper(ufo.loadAsync()))
        this.add(CowUfoAbduction()) { done -> val abduction = done as CowUfoAbduction
            if (!abduction.isCancelled) {
                this.cow.goingActivity = "cowUfoAbduction"
                this.ufo.goingActivity = "cowUfoAbduction"
                val currentScript = this.ufo.script

                if (currentScript is AbductionScript) {
                    add(ScriptCommand(currentScript))
                }

                this.addDelay(5000L)
                this.cow.levelId = if (alone) arenaMap.farArea.levelId else arenaMap.homeArea.levelId
                val range = this.cow.getPreferredXRange()
                range.expand(-this.cow.width)
                val x = range.random()
                this.cow.direction = DirectionUtils.fromX(-x)
                val releaseScenario = ReleaseScenario(
                    Point2(x, this.cow.spawnPoint.z),
                    "cowUfoAbduction"
                )
                releaseScenario.animRelease = "scene/abduction/release"
                this.addScript(releaseScenario) { release ->
                    if (!release.isCancelled) {
                        this.cow.tailAnimator.setAnimationOn(false)
                        // After an uncancelled release, a cow abducted alone always plays the
                        // busted scene; otherwise it plays half the time.
                        if (alone || RandomSource.nextFloat() < 0.5f) {
                            val commandStop = StopWalkCommand()
                            commandStop.setAnimation(this.cow.idleAnimation(2))
                            add(commandStop)
                            add(ScriptedWalk.create(2))
                            addPlay("scene/abduction/busted")
                            this.addCallback {
                                this.cow.resetPose()
                                val c = this.cow
                                // Moves the cow 143.7 units along its direction sign, scaled by
                                // projectorScale; a scale of 0.5 gives about 71.9 units.
                                c.worldX = c.worldX + DirectionUtils.sign(this.cow.direction) * 143.7f * this.cow.projectorScale
                            }
                            add(AnimalScript.IdleScript())
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns false with no side effects unless the roll passes, the cow is in the backyard and on
     * stage, and the UFO has no activity. On success it turns the tail animator on and starts the
     * abduction with alone = false.
     */
    fun tryUfoAbduction(): Boolean {
        // The chance is 2% of the UFO distance scale: a scale of 1 gives 0.02, and a scale of 0.5
        // gives 0.01.
        if ((RandomSource.nextFloat() >= this.ufo.getScaleForDistance() * 0.02f) || this.cow.levelId !== LevelLookup.AreaType.BACKYARD
            || !villageArena.isOnStage(this.cow) || this.ufo.hasActivity()
        ) {
            return false
        }
        this.cow.tailAnimator.setAnimationOn(true)
        this.ufo.goingActivity = "cowUfoAbduction"
        this.startUfoAbduction(false)
        return true
    }

    /** True when an activity was set for the cow to walk to. */
    private fun hasDestination(): Boolean = targetActivity != null

    fun setTargetActivity(activityId: String?) {
        this.targetActivity = activityId
    }

    private fun createGiftInteraction(): ArenaTarget? {
        val gift = villageArena.fireflies.findGiftForAnimal(actor.name)
        if (gift != null) {
            return CowGiftUnwrap.UnwrapGiftInteraction(this.cow, gift)
        }
        return null
    }

    override fun checkActivity(activityId: String): ActivityResult {
        val milkInteraction: InteractionGrandmaCowMilk
        if (this.cow.hasActivity()) {
            return ActivityResult.REJECT
        }

        return if (activityId == "activity_milking") {
            val interaction = villageArena.interactionManager.cowMilkInteraction
            milkInteraction = interaction as InteractionGrandmaCowMilk

            // With flag 1 set, the cow is snapped to its left edge facing direction 2, and the
            // milk script starts at once with mask 1.
            if (this.hasFlag(1)) {
                this.cow.worldX = this.cow.leftEdgeX
                this.cow.direction = 2
                this.finishScript()
                val goScript = GoTargetScript(milkInteraction.Milk())
                goScript.firstAnimation = activityId
                goScript.mask = 1
                cow.runScript(goScript)
                ActivityResult.ACCEPT
            } else {
                this.cow.goingActivity = activityId
                this.finishScript()
                // If the queue is not empty after finishScript, IllegalStateException is thrown
                // before any move is queued.
                if (!this.commandProcessor.isQueueEmpty()) {
                    throw IllegalStateException("Check failed.")
                }
                if (!this.cow.isMirrored) {
                    this.cow.activate()
                    this.cow.worldPositionXZ = Point2(this.cow.leftEdgeX, arenaMap.homeArea.size)
                } else if (abs((this.cow.worldX - this.cow.leftEdgeX)) > 5.0f) {
                    // Example: worldX 100, leftEdgeX 50 and sign 1 give 50, which is not below
                    // zero, so the cow walks off the viewport.
                    if ((this.cow.worldX - this.cow.leftEdgeX) * DirectionUtils.sign(this.cow.direction) < 0.0f) {
                        add(CommandGo(this.cow.leftEdgeX))
                    } else {
                        add(
                            CommandGo(this.cow.getOffViewportWorldX(actorDirection))
                        )
                    }
                }
                // Runs after any queued walk. A cow outside the backyard throws
                // IllegalStateException; otherwise the cow is snapped to its left edge and the
                // milk script starts without setting a mask.
                this.addCallback {
                    if (this.cow.levelId !== LevelLookup.AreaType.BACKYARD) {
                        throw IllegalStateException("Cow is not at backyard")
                    }
                    this.cow.worldX = this.cow.leftEdgeX
                    this.cow.direction = 2
                    val goScript = GoTargetScript(milkInteraction.Milk())
                    goScript.firstAnimation = activityId
                    cow.runScript(goScript)
                }
                ActivityResult.ACCEPT
            }
        } else {
            ActivityResult.PASS
        }
    }

    companion object
}
