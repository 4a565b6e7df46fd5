package grandpa

import app.village.human.VillageHuman
import geometry.Point2
import navigation.NavMesh

/* The forms grandpa's scenes call the village's members by. */

/** The walk graph's node [id]. */
internal fun NavMesh.getLocation(id: Int): NavMesh.Node = getNode(id)

internal fun Point2.getValues(): FloatArray = values

internal fun app.village.human.ScriptHuman.getSeason(): String? = season

/** Runs [script] after the scene's queued commands. */
internal fun app.arena.ScriptArenaActor.runCommand(script: script.Script) = add(app.command.ScriptCommand(script))

internal fun rs.lib.mp.gl.actor.Actor.getScale(): Float = scale

internal fun rs.lib.mp.gl.actor.Actor.setScale(value: Float) {
    scale = value
}

internal fun rs.lib.mp.gl.actor.Actor.getDirection(): Int = direction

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

/** Runs [child] after the queued commands; [onDone] gets it when it has ended. */
internal fun app.arena.ScriptArenaActor.runChild(child: script.Script, onDone: (script.Script) -> Unit) =
    add(child) { onDone(child) }

/** Waits [ms] milliseconds before the commands queued after this. */
internal fun app.arena.ScriptArenaActor.startDelay(ms: Long) = addDelay(ms)

internal val app.arena.ScriptArenaActor.arena: app.arena.BaseArena
    get() = actorModel

internal fun app.arena.ScriptArenaActor.addFinishListener(listener: () -> Unit) {
    onFinishSignal.add { listener() }
}
internal fun app.arena.ArenaSoundPlayer.play(path: String, volume: Float = 1f) = playSound(path, volume = volume)

internal fun Point2.data(): FloatArray = values

internal fun Point2.add(other: Point2): Point2 = this + other

internal fun Point2.sub(other: Point2): Point2 = this - other

internal fun Point2.mul(value: Float): Point2 = scale(value)

internal fun app.arena.ArenaTarget.setXOffset(value: Float) {
    xOffset = value
}

internal fun app.arena.ArenaTarget.setZOffset(value: Float) {
    zOffset = value
}

internal fun rs.lib.mp.spine.SpineTrackEntry.getTrackRemainingTime(): Float = trackRemainingTime

internal fun landscape.spine.SpineActor.setSpeedFunction(function: (String, Float) -> Float) {
    speedFunction = function
}

/** The inertia the actor's scene moves it with. */
internal fun app.arena.ArenaActor.setInertiaMode(mode: landscape.spine.SpineActor.InertiaMode) {
    (script as? app.arena.ScriptArenaActor)?.commandFactory?.setInertia(mode)
}

/** The velocity the actor's scene moves it by. */
internal fun app.arena.ArenaActor.velocity(): geometry.Vector3 = (script as app.arena.ScriptArenaActor).commandFactory.getVelocity()

internal fun app.arena.ArenaSoundPlayer.playSoundWithVolume(path: String, volume: Float = 1f) = playSound(path, volume = volume)

internal fun Point2.rotate(degrees: Float): Point2 = rotatedDegrees(degrees)

/** The actor the skeleton is drawn in. */
private val rs.lib.mp.spine.SpineObject.spineActor: landscape.spine.SpineActor
    get() = parent as landscape.spine.SpineActor

internal fun rs.lib.mp.spine.SpineObject.setSpeedFunction(function: (String, Float) -> Float) {
    spineActor.speedFunction = function
}

/** The speed the current clip moves the actor at. */
internal val rs.lib.mp.spine.SpineObject.moveSpeed: Float
    get() = spineActor.getCurrentAnimationSpeed()

/** The clip playing on each track (null where none). */
internal val rs.lib.mp.spine.SpineObject.trackNames: List<String?>
    get() = (0 until 4).map { state.getCurrent(it)?.animationName }

internal fun app.village.human.VillageHuman.setCarryItem(
    slot: Int, type: Int, itemName: String, actor: rs.lib.mp.gl.actor.Actor?, scaleX: Float, scaleY: Float,
    pivot: Point2, startOffset: Point2, zOffset: Float, angle: Float
) = addCarryItem(slot, type, itemName, actor, scaleX, scaleY, pivot, startOffset, zOffset, angle)

internal fun actor.command.ScriptedWalk.setOffset(value: Point2) {
    offset = value
}

/** Ends the actor's running script (cancelled). */
internal fun app.arena.ArenaActor.interruptScript() {
    getCurrentScript()?.cancel()
}

internal val rs.lib.mp.gl.actor.Actor.currentScript: script.Script?
    get() = getCurrentScript()

/** The x a partner is met at: where it stands. */
internal fun app.arena.ArenaActor.approachX(): Float = worldX

internal fun rs.lib.mp.gl.actor.Actor.getWorldX(): Float = worldX

internal fun rs.lib.mp.gl.actor.Actor.getWorldZ(): Float = worldZ

/** A world x just past the view's [side] (1 left, 2 right). */
internal fun app.arena.ArenaActor.offscreenX(side: Int): Float = getViewportSideWorldX(side) + util.DirectionUtils.sign(side) * 100f

internal fun landscape.spine.SpineActor.getBounds(): geometry.Rect2 = bounds

internal fun geometry.Rect2.setTo(other: geometry.Rect2) = set(other)

internal fun rs.lib.mp.gl.actor.Actor2dScript.setActor(value: rs.lib.mp.gl.actor.Actor) {
    this.actor = value
}

/** Runs [script] after the commands queued so far. */
internal fun app.arena.ScriptArenaActor.append(script: script.Script) = add(script)

internal fun village.VillageArena.locations(): levels.VillageLevelRegistry = getActorFactory()

internal fun app.arena.ArenaLevel.id(): app.arena.ArenaLevel.LevelId = levelId
