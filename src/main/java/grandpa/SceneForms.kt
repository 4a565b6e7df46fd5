package grandpa

import app.village.human.VillageHuman
import geometry.Point2
import navigation.NavMesh

/* The forms grandpa's scenes call the village's members by. */

internal fun VillageHuman.setClothSkin(value: String?) {
    clothSkin = value
}

internal fun VillageHuman.setDirection(value: Int) {
    direction = value
}

/** The walk graph's node [id]. */
internal fun NavMesh.getLocation(id: Int): NavMesh.Node = getNode(id)

internal fun NavMesh.Node.getPoint(): Point2 = position

internal fun Point2.getValues(): FloatArray = values

internal fun app.village.human.ScriptHuman.getSeason(): String? = season

/** Places the actor at the world point [value] (x, z). */
internal fun rs.lib.mp.gl.actor.Actor.setWorldPositionXZ(value: Point2) {
    worldPositionXZ = value
}

/** Runs [script] after the scene's queued commands. */
internal fun app.arena.ScriptArenaActor.runCommand(script: script.Script) = add(app.command.ScriptCommand(script))

internal fun rs.lib.mp.gl.actor.Actor.setWorldX(value: Float) {
    worldX = value
}

internal fun rs.lib.mp.gl.actor.Actor.setWorldZ(value: Float) {
    worldZ = value
}

internal fun rs.lib.mp.gl.actor.Actor.getScale(): Float = scale

internal fun rs.lib.mp.gl.actor.Actor.setScale(value: Float) {
    scale = value
}

internal fun rs.lib.mp.gl.actor.Actor.getDirection(): Int = direction

internal fun rs.lib.mp.gl.actor.Actor.setDirection(value: Int) {
    direction = value
}

internal fun rs.lib.mp.gl.actor.Actor.isVisible(): Boolean = isVisible

internal fun rs.lib.mp.gl.actor.Actor.setVisible(value: Boolean) {
    isVisible = value
}

internal fun app.arena.ArenaActor.getScript(): script.Script? = script

internal fun app.arena.ArenaActor.isLoaded(): Boolean = spine.isLoaded

internal fun rs.lib.mp.spine.SpineObject.isLoaded(): Boolean = isLoaded

internal fun snowman.Snowman.isBuilding(): Boolean = isBuilding

internal fun snowman.Snowman.setBuilding(value: Boolean) {
    isBuilding = value
}

internal fun rs.lib.mp.pixi.ShaderDrawable.setUseCulling(value: Boolean) {
    useCulling = value
}

/** The world's weather is not known yet. */
internal fun weather.WorldContext.isEmpty(): Boolean = current.temperature.isNaN()

internal fun NavMesh.node(id: Int): NavMesh.Node = getNode(id)

internal fun NavMesh.Node.point(): Point2 = position

internal fun Point2.subtract(other: Point2): Point2 = this - other

/** The weather is not known yet, so no weather-bound scene suits it. */
internal fun weather.WorldContext.isUnsuitable(): Boolean = isEmpty()

internal val weather.WorldContext.weather: weather.WorldContext.Current
    get() = current

internal val weather.WorldContext.precipitation: weather.WorldContext.Precipitation
    get() = current.precipitation

internal fun weather.WorldContext.Current.temperature(): Float = temperature

internal fun weather.WorldContext.Precipitation.isFalling(): Boolean = isActive()

internal val Grandpa.nakedFlowersCloth: String
    get() = getNakedFlowersCloth()

internal fun landscape.spine.SpineActor.getCurrentAnimationNames(): Array<String> = trackNames

/** A scene's own listener is never added to the arena's player, so there is nothing to remove. */
internal fun app.arena.AnimationPlayer.remove(listener: app.arena.ArenaEvents.EventListener) {}

/* The forms the coffee, well and sled scenes call their world by. */

/** Milliseconds the scene has run. */
internal fun app.arena.ScriptArenaActor.getElapsedTime(): Long = elapsedTime

internal fun app.village.human.ScriptHuman.getNavigator(): NavMesh = locations

internal fun app.arena.ScriptArenaActor.getArenaActor(): app.arena.ArenaActor = arenaActor

/** The actor the scene's view (its projector) belongs to. */
internal val app.arena.ScriptArenaActor.view: rs.lib.mp.gl.actor.Actor
    get() = arenaActor

/** The human goes out and in by the clips [names] (null: the default ones). */
internal fun VillageHuman.setTargetWalk(names: app.village.human.HomeAnimNames?) {
    targetWalk = names?.toWalk()
}

internal fun VillageHuman.setExtraSkin(value: String?) {
    extraSkin = value
}

internal fun VillageHuman.setDefaultGait(name: String) {
    gaitName = name
}

/** The human walks by [item]'s clips (its labels by heading). */
internal fun VillageHuman.setGuideItem(item: app.ui.item.GuideItem) = setGait(item)

internal fun projection.Projector.toScreen(p: Point2): Point2 = project(p)

/** The world x seen at [screenX] at the depth [z]. */
internal fun projection.Projector.projectX(screenX: Float, z: Float): Float = toWorldX(screenX, z)

internal fun projection.Projector.projectY(screenY: Float, z: Float): Float = toWorldY(screenY, z)

internal fun Point2.scaledBy(f: Float): Point2 = scaledCopy(f)

/** Where each human sits on the bench by the house, relative to the walk graph's node 34 (x, z). */
internal class BenchSeats {
    fun xOf(human: VillageHuman): Float = if (human is app.village.grandma.GrandmaActor) 40f else 0f

    fun yOf(human: VillageHuman): Float = 0f
}

internal fun village.VillageArena.getLandscapeView(): BenchSeats = BenchSeats()

/** A scene's command queue: finished once the scene has run to its end. */
internal class SceneQueue(private val scene: script.Script) {
    fun isFinished(): Boolean = scene.isStarted && !scene.isRunning
}

internal val script.Script.queue: SceneQueue
    get() = SceneQueue(this)

internal val CoffeeScene2.Companion.sweets: List<String>
    get() = sweetsList

internal val village.VillageArena.wellHolder: village.WellPart
    get() = weatherState

internal val village.WellPart.well: landscape.spine.SpineActor
    get() = actor

internal val app.arena.ScriptArenaActor.spine: rs.lib.mp.spine.SpineObject
    get() = spineObject

internal fun rs.lib.mp.spine.SpineTrackEntry.getTrackTime(): Float = trackTime

internal fun rs.lib.mp.spine.SpineTrackEntry.setTrackTime(value: Float) {
    trackTime = value
}

/** A flag read in call form (`entry.isComplete()`). */
internal operator fun Boolean.invoke(): Boolean = this

internal fun app.arena.ScriptArenaActor.getMask(): Int = mask

internal fun app.arena.ScriptArenaActor.setMask(value: Int) {
    mask = value
}

/** Runs [child] after the queued commands; [onDone] gets it when it has ended. */
internal fun app.arena.ScriptArenaActor.runChild(child: script.Script, onDone: (script.Script) -> Unit) =
    add(child) { onDone(child) }

/** Waits [ms] milliseconds before the commands queued after this. */
internal fun app.arena.ScriptArenaActor.startDelay(ms: Long) = addDelay(ms)

/** Drops what the sequence kept for its rides (its track pairs and listeners). */
internal fun app.arena.ScriptArenaActor.cleanUp() {
    trackPairs.clear()
    listeners.clear()
}

internal val app.arena.ScriptArenaActor.arena: app.arena.BaseArena
    get() = actorModel

internal fun app.arena.ScriptArenaActor.addFinishListener(listener: () -> Unit) {
    onFinishSignal.add { listener() }
}
