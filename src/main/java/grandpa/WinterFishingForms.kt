package grandpa

import app.arena.ArenaActor
import app.arena.AnimationPlayer
import rs.lib.mp.spine.SpineTrackEntry

/* The forms grandpa's winter fishing calls the village's members by. */

/** Marks the scene's activity [type] ("fishing", "fishing_sleep") as going on. */
internal fun AnimationPlayer.setTag(type: String) = play(AnimationPlayer.SceneEvent(type, null))

internal fun AnimationPlayer.hasTag(type: String): Boolean = isPlaying(type)

internal fun ArenaActor.setPrefix(value: String) {
    prefix = value
}

internal fun ArenaActor.setLabel(value: String) {
    label = value
}

internal fun ArenaActor.setPoseAnimation(value: String) {
    poseAnimation = value
}

/** Puts the prop [itemName] in his hand (slot, type, scale, pivot as [app.village.human.VillageHuman.addCarryItem]). */
internal fun app.village.human.VillageHuman.attachProp(
    slot: Int, type: Int, itemName: String, actor: rs.lib.mp.gl.actor.Actor?, scaleX: Float, scaleY: Float, pivot: geometry.Point2
) = addCarryItem(slot, type, itemName, actor, scaleX, scaleY, pivot)

internal fun app.arena.BaseArena.getRootContainer() = getContainer()

internal fun app.arena.ArenaSoundPlayer.playHandle(handle: sound.AudioHandle, volume: Float) = playSoundObject(handle, volume = volume)

internal fun app.arena.SpineAnimationPlayer.playOnTrack(track: Int, name: String, loop: Boolean): SpineTrackEntry? =
    playNamed(track, name, loop)

internal fun app.command.Command.getScript(): app.arena.ScriptArenaActor = script

internal fun app.arena.ScriptArenaActor.getDistanceMeters(): Float = arenaActor.distanceMeters

internal fun geometry.Color2.values(): FloatArray = values
