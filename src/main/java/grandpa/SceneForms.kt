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
