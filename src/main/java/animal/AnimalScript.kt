package animal

import app.command.Command
import app.arena.EndAction
import app.arena.ActivityResult
import app.arena.ArenaLevel
import app.arena.ArenaLevel.LevelId
import app.arena.ArenaTarget
import app.arena.ScriptArenaActor
import logging.Log
import map.VillageLevel
import levels.VillageLevelRegistry
import actor.command.CommandGo
import util.DirectionUtils
import village.VillageArena
import kotlin.math.abs
import kotlin.random.Random

abstract class AnimalScript(id: String) : ScriptArenaActor(id) {


    private var levelPending = true

    override fun getBlendTime(cur: String, next: String): Float =
        when {
            // Cuts straight out of turn and walk transition clips with no blend.
            cur.substringAfter("/") .startsWith("turn") -> 0f
            cur.startsWith("walk/transition/") -> 0f
            else -> super.getBlendTime(cur, next)

        }



    fun setPose(pose: CatPose) = playPose(pose)

    fun playPose(pose: CatPose) {
        add(animal.poseActivity(pose))
    }

    protected fun attachScript(script: ScriptArenaActor) {
        animal.animScript = script
        // The callback clears animScript once this script finishes, so it never points to a
        // finished script.
        addScript(script) { script ->
            animal.animScript = null
        }
    }

    fun addOffscreenWalking(nextLevelId: LevelId, direction: Int, onArrival: (() -> Unit)? = null) {
        levelPending = true
        var duration = animal.durationTo(nextLevelId)
        val currentDirection = animal.direction
        var endingDirection = DirectionUtils.opposite(currentDirection)
        // Turning around adds 30 s, and the animal ends up facing opposite the requested
        // direction.
        if (direction != currentDirection) {
            duration += 30000L
            endingDirection = DirectionUtils.opposite(direction)
        }
        // The arrival runs after the delay, so the level and direction stay old until then.
        addDelayThen(duration) {
            completeTransition(animal, endingDirection, nextLevelId, onArrival)
        }
    }


    /** Walks to next level continuing in the current direction */
    fun addOffscreenWalking(nextLevelId: LevelId, onArrival: (() -> Unit)? = null) {
        addOffscreenWalking(nextLevelId, animal.direction, onArrival)
    }


    open fun canTransition(from: LevelId, to: LevelId) = true


    private fun findTurnVariants(): Map<Int, ArenaTarget> {
        val variants = mutableMapOf<Int, ArenaTarget>()
        for (target in villageLevel.slots) {
            // Targets behind the actor are skipped
            if (DirectionUtils.sign(animal.direction) * (ArenaTarget.computeX(arenaActor, target) - animal.worldX) < 0f)
                continue
            for (range in target.getRanges()) {
                val vDirection = range.direction
                if ((vDirection == 3 || vDirection == 4) && range.matchesLimit(animal.direction)) {
                    val level = animal.findLevel(vDirection)
                        ?: error("level not found, levelId=$currentLevelId, vDirection=$vDirection")
                    if (canTransition(from = currentLevelId, to = level.levelId)) {
                        // A later target with the same direction replaces an earlier one.
                        variants[vDirection] = target
                    }
                }
            }
        }
        return variants
    }

    val animal: Animal get() = arenaActor as Animal
    val villageArena: VillageArena get() = actorModel as VillageArena
    val villageLevel: VillageLevel get() = animal.villageLevel
    val currentLevelId: LevelId get() = animal.levelId
    val arenaMap: VillageLevelRegistry get() = villageArena.getActorFactory()

    private var keepsActor = false

    /** The scene keeps its actor on the arena when it ends (the actor's next script goes on with it). */
    fun setKeepActor(value: Boolean) {
        keepsActor = value
    }

    protected fun getLevelEdgeX(): Float = villageArena.projectValue(actorDirection, villageLevel.size)
    protected fun isMovingAway(): Boolean {
        if (currentLevelId == ArenaLevel.LevelId.UNDEFINED_ID) return false
        // True once the animal has passed the edge in its active direction; always false with no
        // level.
        return (animal.worldX - getLevelEdgeX()) * DirectionUtils.sign(actorDirection) > 0f
    }

    fun findNearestVariant(): ArenaTarget? {
        val targets = findTurnVariants()
        if (targets.isEmpty()) { return null }
        // Picks any allowed variant at random, not the closest one.
        val index = Random.nextInt(targets.size)
        return targets.getValue(targets.keys.elementAt(index))
    }


    override fun getTransitionAnimations(cur: String, next: String): Array<String>? {
        val c = animal.getAnimationAngle(cur)
        val n = animal.getAnimationAngle(next)

        // Both angles known and less than 90 apart play directly; otherwise a turn clip is
        // inserted.
        return if (c != 0 && n != 0 && abs(c - n) < 90)
            null
        else arrayOf("${arenaActor.gaitName}/turn")
    }

    private fun completeTransition(animal: Animal, endingDirection: Int, nextLevelId: LevelId, onArrival: (() -> Unit)?) {
        // The animal must still be on the stage when the delay ends.
        if (animal.stage != null) {
            animal.direction = endingDirection
            animal.levelId = nextLevelId
            animal.faceDefaultDirectionX()
            levelPending = false
            onArrival?.invoke()
        } else {
            Log.putString("animal", animal.name)
            Log.putString("script", this.id)
            Log.putBoolean("animal.isDisposed", animal.isDisposed)
            error("stage is null")
        }
    }

    /**
     * Script that moves the animal with an instant [CommandGo].
     */
    class ExitOffscreenScript : ScriptArenaActor("ExitOffscreen") {
        override fun checkActivity(activityId: String): ActivityResult {
            return ActivityResult.PASS
        }

        override fun startScript() {
            val cmd = CommandGo()
            cmd.setInstantMove(true)
            run(cmd)
        }
    }

    /** Script that lets the animal stand idle: it plays "idle/default" once, then ends. */
    class IdleScript : ScriptArenaActor("idle") {
        override fun beforeStart() {
            addPlay("idle/default")
            add(EndAction())
        }
    }

    companion object

    /** A round of the script's own walk, queued by scripts that walk on their own. */
    protected open fun execute() {}

    /** Sets the animal walking again as the script starts: its walk gait (a run that took it to another level ends). */
    open fun resumeWalk() {}

    override fun onStart() {
        super.onStart()
        resumeWalk()
    }

    fun queueScript(cmd: Command) = add(cmd)

    /** The village's graph of spots. */
    fun getNavigator(): navigation.NavMesh = villageArena.getActorSettings()

    /** Called once when the script is set up, before it starts. */
    protected open fun onCreate() {}

    override fun onInit() {
        super.onInit()
        onCreate()
    }
}
