package app.cow

import actor.command.CommandGo
import actor.command.CommandStop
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

    private var targetActivity: String? = null

    private var returning: Boolean = false

    val cow: Cow
        get() = arenaActor as Cow

    init {
        setNeedsInit(false)
    }

    val ufo: Ufo
        get() = villageArena.ufo

    override fun onIdle() {
        // Priority order: an available gift first, then a 5% chance of ice skating in winter, then
        // returning or walking away.
        val gi = createGiftInteraction()
        if (gi != null && gi.isAvailable()) {
            val tt = GoTargetScript(gi)
            tt.setFinished(true)
            addChild(tt)
        } else if (contextName == "winter" && RandomSource.nextFloat() < 0.05f) {
            addChild(CowIceSkating())
        } else {
            if (this.returning) {
                val cow = this.cow
                cow.setLevelId(arenaMap.homeArea.levelId)
                // While grazing or in winter the cow waits 60 seconds and stays in the returning
                // state, so this branch repeats until both clear.
                if (cow.isGrazing || !cow.isNotWinter) {
                    addDelay(60000L)
                    return
                }
                this.returning = false
                // Only a non-mirrored animal is activated; resume runs in both cases.
                if (!animal.isMirrored) {
                    animal.activate()
                }
                animal.resume()
            }
            this.walkAway()
        }
    }

    override fun isBlocking(): Boolean {
        // Blocking hides the animal and starts a new wander, leaving the script in the returning
        // state.
        animal.visible = false
        this.beginWander()
        return true
    }

    override fun onExit() {
    }

    private fun walkAway() {
        // With a destination the cow stops and is marked arrived at once; without one it grazes.
        if (this.hasDestination()) {
            runCommand(CommandStop())
            val scriptedWalk = ScriptedWalk()
            scriptedWalk.setArrived(true)
            runCommand(scriptedWalk)
        } else {
            addChild(CowGrazeAction())
        }
    }

    private fun beginWander() {
        this.returning = true
        val levelId = LevelLookup.AreaType.BACKYARD
        val direction: Int
        // Half the time the cow keeps its heading after an idle delay, otherwise it turns around
        // with no delay.
        if (RandomSource.nextFloat() < 0.5) {
            direction = animal.direction
            addDelay(Cattle.randomIdleDelay())
        } else {
            direction = DirectionUtils.opposite(animal.direction)
        }
        this.walkToLevel(levelId, direction)
    }

    private fun resetCow() {
        if (animal.isMirrored) {
            animal.releaseResources()
        }
        setMoveDirection(DirectionUtils.random())
        animal.setLevelId(arenaMap.homeArea.levelId)
        // Grazing or winter defers the walk to the returning branch of onIdle.
        if (cow.isGrazing || !cow.isNotWinter) {
            returning = true
        } else if (RandomSource.nextFloat() < 0.5f) {
            animal.placeAtDefaultX()
            walkAway()
        } else {
            returning = true
            addDelay(Cattle.randomIdleDelay())
        }
    }

    fun onWanderEnd() {
        // Queued as a callback so the reset runs after the commands already pending.
        this.addCallback {
            resetCow()
        }
    }

    fun startUfoAbduction(alone: Boolean) {
        // The UFO loads before the abduction script is added, so later steps can use its current
        // script.
        runCommand(ActorTaskWrapper(ufo.loadAsync()))
        this.addScript(CowAbduction()) { abduction ->
            if (!abduction.isCancelled) {
                this.cow.setGoingActivity("cowUfoAbduction")
                this.ufo.setGoingActivity("cowUfoAbduction")
                val currentScript = this.ufo.currentScript

                if (currentScript is AbductionScript) {
                    runCommand(ScriptCommand(currentScript))
                }

                this.addDelay(5000L)
                // A lone abduction releases the cow in the far area; otherwise in the home area.
                this.cow.setLevelId(if (alone) arenaMap.farArea.levelId else arenaMap.homeArea.levelId)
                val range = this.cow.preferredXRange
                // Shrinking the range by the cow width keeps the release X far enough from the
                // edges.
                range.expand(-this.cow.width)
                val x = Random.inRange(range)
                // The cow faces toward the origin from the chosen X.
                this.cow.direction = DirectionUtils.fromDelta(-x)
                val releaseScenario = ReleaseScenario(
                    Point2(x, this.cow.spawnPoint.z),
                    "cowUfoAbduction"
                )
                releaseScenario.setAnimRelease("scene/abduction/release")
                this.addScript(releaseScenario) { release ->
                    if (!release.isCancelled) {
                        this.cow.tailScript.setAnimationOn(false)
                        // After a lone abduction the busted scene always plays; otherwise only
                        // half the time.
                        if (alone || RandomSource.nextFloat() < 0.5f) {
                            val commandStop = CommandStop()
                            commandStop.setAnimation(this.cow.idleAnimation(2))
                            runCommand(commandStop)
                            runCommand(ScriptedWalk.create(2))
                            playAnimation("scene/abduction/busted")
                            this.addCallback {
                                this.cow.resetPose()
                                val c = this.cow
                                // Shifts the cow 143.7 scaled units forward after the busted
                                // animation to match where it ends.
                                c.worldX = c.worldX + DirectionUtils.sign(this.cow.direction) * 143.7f * this.cow.projectorScale
                            }
                            addChild(AnimalScript.IdleScript())
                        }
                    }
                }
            }
        }
    }

    fun tryUfoAbduction(): Boolean {
        // The chance grows with UFO distance scale times 0.02; it also needs the backyard, the cow
        // on stage and an idle UFO.
        if ((RandomSource.nextFloat() >= this.ufo.scaleForDistance * 0.02f) || this.cow.levelId !== LevelLookup.AreaType.BACKYARD
            || !villageArena.isOnStage(this.cow) || this.ufo.hasActivity()
        ) {
            return false
        }
        this.cow.tailScript.setAnimationOn(true)
        this.ufo.setGoingActivity("cowUfoAbduction")
        this.startUfoAbduction(false)
        return true
    }

    fun setTargetActivity(activityId: String?) {
        this.targetActivity = activityId
    }

    private fun createGiftInteraction(): ArenaTarget? {
        val gift = villageArena.gifts.findFor(actor.name)
        if (gift != null) {
            return CowGiftUnwrap.UnwrapGiftInteraction(this.cow, gift)
        }
        return null
    }

    override fun checkActivity(activityId: String): ActivityResult {
        val milkInteraction: InteractionGrandmaCowMilk
        // A cow already busy rejects every activity, not just milking.
        if (this.cow.hasActivity()) {
            return ActivityResult.REJECT
        }

        return if (activityId == "activity_milking") {
            val interaction = villageArena.interactionManager.cowMilkInteraction
            milkInteraction = interaction as InteractionGrandmaCowMilk

            // With flag 1 set the cow is snapped to the left edge at once and milking starts
            // without walking.
            if (this.hasFlag(1)) {
                this.cow.worldX = this.cow.leftEdgeX
                this.cow.direction = 2
                this.finishScript()
                val goScript = GoTargetScript(milkInteraction.Milk())
                goScript.setFirstAnimation(activityId)
                goScript.setMask(1)
                runScript(goScript)
                ActivityResult.ACCEPT
            } else {
                this.cow.setGoingActivity(activityId)
                this.finishScript()
                // finishScript is expected to leave no queued commands; the walk below relies on
                // an empty queue.
                if (!this.commandProcessor.isEmpty()) {
                    throw IllegalStateException("Check failed.")
                }
                if (!this.cow.isMirrored) {
                    this.cow.activate()
                    this.cow.setWorldPositionXZ(Point2(this.cow.leftEdgeX, arenaMap.homeArea.z))
                } else if (abs((this.cow.worldX - this.cow.leftEdgeX)) > 5.0f) {
                    // A negative product means the edge lies ahead in the facing direction, so the
                    // cow walks straight there; otherwise it leaves the viewport first.
                    if ((this.cow.worldX - this.cow.leftEdgeX) * DirectionUtils.sign(this.cow.direction) < 0.0f) {
                        addChild(CommandGo(this.cow.leftEdgeX))
                    } else {
                        addChild(
                            CommandGo(this.cow.getOffViewportWorldX(actorDirection))
                        )
                    }
                }
                this.addCallback {
                    // Milking is only valid in the backyard; any other level fails hard.
                    if (this.cow.levelId !== LevelLookup.AreaType.BACKYARD) {
                        throw IllegalStateException("Cow is not at backyard")
                    }
                    this.cow.worldX = this.cow.leftEdgeX
                    this.cow.direction = 2
                    val goScript = GoTargetScript(milkInteraction.Milk())
                    goScript.setFirstAnimation(activityId)
                    runScript(goScript)
                }
                ActivityResult.ACCEPT
            }
        } else {
            ActivityResult.PASS
        }
    }

    companion object
}
