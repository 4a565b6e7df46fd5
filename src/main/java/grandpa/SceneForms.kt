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
