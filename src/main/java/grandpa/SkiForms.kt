package grandpa

import app.arena.ArenaActor
import landscape.ManDef
import rs.lib.mp.spine.SpineTrackEntry
import util.DirectionUtils

/* The forms grandpa's ski script calls the village's members by. */

internal fun ArenaActor.setLocationId(id: ManDef.LevelId) {
    levelId = id
}

/** The level he is on, his backyard when that is none of the village's areas. */
internal fun ArenaActor.locationId(): ManDef.LevelId = levelId as? ManDef.LevelId ?: ManDef.LevelId.idle()

internal fun ArenaActor.trackEntry(track: Int): SpineTrackEntry? = trackAt(track)

/** His speed on each clip (world units per second at the clip's time); NaN: the clip's own. */
internal fun ArenaActor.setWalkSpeedProvider(provider: (String, Float) -> Float) {
    speedFunction = provider
}

internal fun ArenaActor.walkSpeed(): Float = getCurrentAnimationSpeed()

/** Whether he has left the view on the side he is heading to. */
internal fun ArenaActor.isOutOfView(): Boolean =
    DirectionUtils.sign(direction) * (worldX - getViewportSideWorldX(direction)) > 0f

/** Plays [name] on [track], after what plays there when [queued]. */
internal fun app.arena.SpineAnimationPlayer.play(track: Int, name: String, loop: Boolean, queued: Boolean): SpineTrackEntry? =
    playNamed(track, name, loop, queued)

internal operator fun levels.VillageLevelRegistry.get(id: ManDef.LevelId): ManDef = ManDef(requireLevel(id))

internal fun Grandpa.setOutfit(skin: String?) {
    clothSkin = skin
}

internal fun app.arena.ScriptArenaActor.actor(): ArenaActor = arenaActor
