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
