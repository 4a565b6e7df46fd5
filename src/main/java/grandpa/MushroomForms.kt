package grandpa

import geometry.Line
import geometry.Point2

/* The forms grandpa's mushroom walk calls `geometry.Line` by. */

/** Moves the end [f] units further along the line. */
internal fun Line.extend(f: Float) = extendEnd(f)

internal fun Line.getEnd(): Point2 = end

/** Scales the line's length by [f], keeping its start. */
internal fun Line.scaleBy(f: Float) = setLength(f)

/** The vector from start to end. */
internal fun Line.getVector(): Point2 = getDirection()

internal fun Line.reverse() = swapEnds()

/** The point's components (x, z). */
internal fun Point2.values(): FloatArray = values

/* The forms the mushroom walk moves grandpa by. */

/** The world (x, z) step of [length] along the eight-way [angle] (90 toward the viewer, so z falls). */
internal fun app.village.human.VillageHuman.getDeltaAt(angle: Int, length: Float): Point2 {
    val v = app.arena.DirectionUtil.toVector(angle)
    return Point2(v.x * length, -v.y * length)
}

internal fun app.village.human.VillageHuman.getAngle(): Int = currentAngle

internal fun app.village.human.VillageHuman.getAngleText(): String = app.arena.DirectionUtil.suffix(currentAngle)

/** Stands the human facing [angle]. */
internal fun app.village.human.VillageHuman.setAngle(angle: Int) = setStand(angle)

internal fun rs.lib.mp.gl.actor.Actor.getWorldPositionXZ(): Point2 = worldPositionXZ

/** The pose (clips, gait, turn) the human walks in; null: his own. */
internal fun app.village.human.VillageHuman.setActorInfo(info: landscape.spine.ActorInfo?) {
    gaitOverride = info
}

internal fun app.village.human.VillageHuman.setHomeAnims(names: app.village.human.HomeAnimNames?) = setTargetWalk(names)

internal fun app.village.human.VillageHuman.setAnimGroup(name: String) = setDefaultGait(name)

/** The skeleton whose slots hold what the human carries. */
internal val landscape.spine.SpineActor.attachedNode: rs.lib.mp.spine.SpineObject
    get() = spine

/** The ground the human walks on: its front edge is open unless his pose walks along fixed lines. */
internal class WalkArea(private val human: app.village.human.VillageHuman) {
    inner class Border {
        fun isOpen(): Boolean = human.gaitOverride.let { it == null || it.entry()?.isFree == true }
    }

    fun getFrontBorder(): Border = Border()
}

internal fun app.village.human.VillageHuman.getWalkArea(): WalkArea = WalkArea(this)

/** The world is paused (its weather context not running). */
internal fun app.arena.BaseArena.isBlocked(): Boolean = landscape.context.weather.isBlocked()

internal fun app.arena.ScriptArenaActor.clearAllTracks() = arenaActor.clearAllTracks()

internal fun app.arena.ScriptArenaActor.addTask(command: app.command.Command) = add(command)

internal fun app.arena.ScriptArenaActor.getElapsedMs(): Long = elapsedTime

/** The scene ends once the tasks queued so far have run. */
internal fun ActorSceneBase.onStartTasksDone() = complete()

/** Start mode [mode] is the scene's flag of that bit (1: he is already out, not at the door). */
internal fun ActorSceneBase.isStartMode(mode: Int): Boolean = hasFlag(mode)

internal fun ActorSceneBase.setStartMode(mode: Int) = setFlag(mode)

/** Puts grandpa on the arena at the world point [pos] (x, z), seen at once. */
internal fun ActorSceneBase.startFrom(pos: Point2) {
    if (arenaActor.parent == null) spawn()
    arenaActor.worldPositionXZ = pos
    arenaActor.isVisible = true
}

internal fun rs.core.thread.ThreadController.setTimeout(block: () -> Unit, delayMs: Long) = postDelayed(block, delayMs)

/** World x of the view's [side] edge (1 left, 2 right) at the depth [z]. */
internal fun app.arena.ArenaActor.getViewportEdgeX(side: Int, z: Float): Float = getViewportSideWorldX(side, z)

/** The actor's view between world and screen x. */
internal class ViewProjector(private val projector: projection.Projector) {
    /** The nearest depth in view. */
    fun getMinZ(): Float = projector.getMinZ()

    /** The screen x of the world point (x, z). */
    fun projectX(x: Float, z: Float): Float = projector.toScreenX(x, z)

    /** The world x seen at [screenX] at the depth [z]. */
    fun unprojectX(screenX: Float, z: Float): Float = projector.toWorldX(screenX, z)
}

internal fun app.arena.ArenaActor.getProjector(): ViewProjector = ViewProjector(requireProjector())

/**
 * Grandpa's mushroom ground in the village, as world depths (z): from the path by the house door
 * (z 1090, the walk graph's node 2) down to its front row (z 670, node 46); past the back road
 * (z 1430, node 27) he has gone too far and is put back on the door's row.
 */
internal object MushroomWalkBounds {
    class Limit(private val z: Float) {
        fun value(): Float = z
    }

    fun top() = Limit(1090f)

    fun bottom() = Limit(670f)

    fun farLimit() = Limit(1430f)

    fun resetLine() = top()
}

internal fun weather.WorldContext.bounds(): MushroomWalkBounds = MushroomWalkBounds
