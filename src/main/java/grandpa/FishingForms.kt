/*
 * Gives arena, village, sound, command and spine members of other classes extra names, as
 * extension functions and properties that each read, write or call one member. Nothing here keeps
 * state, so the order of calls is only what the forwarded members need. Several forms cast the
 * receiver to VillageHuman or Grandpa and throw ClassCastException when it is another type. Others
 * give one member several names: the arena's projector is reached by getSoundPool, audio and
 * getSoundManager, and a vector's data by getCoords and values.
 */
package grandpa

import app.arena.AnimationPlayer
import app.arena.ArenaActor
import app.ui.item.GuideItem
import app.village.human.HomeAnimNames
import app.village.human.VillageHuman
import landscape.spine.Curve
import rs.lib.mp.spine.SpineTrackEntry

/* The forms the fishing and swimming scenes call the village's members by. */

/** An activity (a scene event of that type) is going on. */
internal fun AnimationPlayer.hasActivity(type: String): Boolean = isPlaying(type)

/**
 * The counterpart of hasActivity: both pass the same type string, one to stop and the other to
 * isPlaying.
 */
internal fun AnimationPlayer.removeActivity(type: String) = stop(type)

/** [listener] hears the scene events (it picks the [type] it answers). */
internal fun AnimationPlayer.addListener(type: String, listener: AnimationPlayer.EventListener) = add(listener)

internal fun AnimationPlayer.SceneEvent.getType(): String = type

/**
 * The source comes back as Any?, so a caller that needs a concrete sender must cast it.
 */
internal fun AnimationPlayer.SceneEvent.getSender(): Any? = source

/**
 * These setters write straight through to GuideItem's properties, null included.
 */
internal fun GuideItem.setTitle(value: String?) {
    title = value
}

internal fun GuideItem.setSubtitle(value: String?) {
    subtitle = value
}

/**
 * The click actions are Curve values; null is stored as is, which leaves the item with no action.
 */
internal fun GuideItem.setClickAction(value: Curve?) {
    clickAction = value
}

internal fun GuideItem.setLongClickAction(value: Curve?) {
    longClickAction = value
}

/**
 * Same call as setGaitMode on SpineActor below, both forwarding to setGait.
 */
internal fun ArenaActor.selectGait(name: String) = setGait(name)

/** The human walks by [item]'s clips. */
internal fun ArenaActor.setCurrentGait(item: GuideItem) = (this as VillageHuman).setGuideItem(item)

/**
 * The receiver must be a VillageHuman or the cast throws; null names are passed on unchanged.
 */
internal fun ArenaActor.setTargetWalk(names: HomeAnimNames?) = (this as VillageHuman).setTargetWalk(names)

internal fun ArenaActor.setTrackAnimation(track: Int, name: String): SpineTrackEntry = setAnimation(track, name)

/**
 * Passes on trackAt's result, which may be null.
 */
internal fun ArenaActor.getTrackEntry(track: Int): SpineTrackEntry? = trackAt(track)

internal fun VillageHuman.setSkeleton(value: String?) {
    skeleton = value
}

internal fun id.LandscapeContext.computeColorTransform(ct: FloatArray, distance: Float, method: String?) =
    updateColorTransform(ct, distance, method)

/**
 * One of three names for the arena's projector, with audio and getSoundManager below.
 */
internal fun app.arena.BaseArena.getSoundPool(): sound.SoundManager = projector

internal fun sound.AudioHandle.preload() = prepare()

/**
 * Passes volume by name, so every other parameter of playSoundObject keeps its default.
 */
internal fun app.arena.ArenaSoundPlayer.play(sound: sound.AudioHandle, volume: Float) = playSoundObject(sound, volume = volume)

/** Plays the village sound [name]. */
internal fun app.arena.ArenaSoundPlayer.playByName(name: String, volume: Float = 1f) = playVillageSound(name, volume = volume)

internal fun actor.command.CommandGo.setStrict(value: Boolean) = setPrecise(value)

internal fun app.command.PlayAnimationCommand.getTrack(): SpineTrackEntry? = track

internal fun geometry.Color2.getComponents(): FloatArray = values

internal fun Grandpa.TiredState.isEnabled(): Boolean = isActive()

/**
 * Checks only the queue; isActive below checks the current command, and ActorSceneBase.onTick
 * needs both, plus no pending commands, before onQueueEmpty.
 */
internal fun app.command.CommandProcessor.isEmpty(): Boolean = isQueueEmpty()

/** The queue runs a command: its current one is neither done nor the empty one. */
internal fun app.command.CommandProcessor.isActive(): Boolean = !getCurrent().isFinished() && getCurrent().name != "empty"

/** Adds [impulse] (x, y, z) to the velocity. */
internal fun app.command.CommandFactory.applyImpulse(impulse: geometry.Vector3) {
    // Adds component by component to the vector getVelocity returns; for example velocity (1, 0,
    // 2) with impulse (0.5, 3, -2) gives (1.5, 3, 0).
    val v = getVelocity()
    v.x += impulse.x
    v.y += impulse.y
    v.z += impulse.z
}

/** Eases the velocity toward [wanted] (x, z per second) at [acceleration] per second. */
internal fun app.command.CommandFactory.moveTowards(wanted: geometry.Point2, acceleration: Float, dt: Float) = moveBy(wanted, acceleration, dt)

/**
 * Same call as moveTowards: both hand the same three arguments to moveBy.
 */
internal fun app.command.CommandFactory.approach(wanted: geometry.Point2, acceleration: Float, dt: Float) = moveBy(wanted, acceleration, dt)

/**
 * setInertiaMode and setMode both forward to setInertia.
 */
internal fun app.command.CommandFactory.setInertiaMode(mode: landscape.spine.SpineActor.InertiaMode) = setInertia(mode)

internal fun app.command.CommandFactory.setMode(mode: landscape.spine.SpineActor.InertiaMode) = setInertia(mode)

/**
 * Copies the components into the vector getVelocity returns instead of keeping a reference, so
 * later changes to the caller's value do not move the velocity.
 */
internal fun app.command.CommandFactory.setVelocity(value: geometry.Vector3) {
    val v = getVelocity()
    v.x = value.x
    v.y = value.y
    v.z = value.z
}

/**
 * Writes gaitRun, which getRunProfile and getGaitRun both read back.
 */
internal fun VillageHuman.setGaitRun(item: GuideItem) {
    gaitRun = item
}

internal fun VillageHuman.getRunProfile(): GuideItem = gaitRun

/**
 * The receiver must be a Grandpa, as for the two behaviour getters below.
 */
internal val VillageHuman.runAction: GuideItem
    get() = (this as Grandpa).getRunAction()

internal fun VillageHuman.getWoodcutBehavior(): WaterPluhActor = (this as Grandpa).getWoodcutBehavior()

internal fun VillageHuman.getWellBehavior(): WaterSplashActor = (this as Grandpa).getWellBehavior()

/**
 * Needs a Grandpa receiver; it reads his getNakedFlowersCloth.
 */
internal val VillageHuman.nakedFlowersCloth: String
    get() = (this as Grandpa).getNakedFlowersCloth()

internal val app.arena.BaseArena.audio: sound.SoundManager
    get() = projector

/**
 * Loading and playing are separate steps: load gives the handle, preload calls its prepare, and
 * ArenaSoundPlayer.play plays it.
 */
internal fun sound.SoundManager.loadSound(path: String): sound.AudioHandle = load(path)

/**
 * Hands loop and queue to setAnimation in the same order.
 */
internal fun landscape.spine.SpineActor.playOnTrack(track: Int, name: String, loop: Boolean, queue: Boolean) =
    setAnimation(track, name, loop, queue)

internal val village.VillageArena.homeDoor: village.VillageDoor
    get() = door

/** Plays the door clip [name] at once. */
internal fun village.VillageDoor.playDoorAnimation(name: String, speed: Float) = playDoorTransition(name, speed)

/** Plays the door clip [name] after the one playing. */
internal fun village.VillageDoor.queueDoorAnimation(name: String, speed: Float, loop: Boolean) = playDoorAnimation(name, speed, loop)

/** Grandpa's home: its door task, which takes him in. */
internal object GrandpaHomeScene {
    // The human passed in must be a Grandpa, or the cast throws before the task is built.
    fun HomeDoorTask(human: VillageHuman): Grandpa.HomeDoorTask = Grandpa.HomeDoorTask(human as Grandpa)
}

/* The forms the duck swimming scene calls them by. */

internal fun VillageHuman.getGaitWalk2(): GuideItem = gaitWalk

internal fun VillageHuman.getGaitRun(): GuideItem = gaitRun

/**
 * Pairs with getGaitWalk2, which reads the same gaitWalk property.
 */
internal fun VillageHuman.setGaitWalk(item: GuideItem) {
    gaitWalk = item
}

internal fun VillageHuman.setCloth(value: String?) = setClothSkin(value)

/**
 * Flips the mirror flag, so two calls in a row bring the actor back to how it was.
 */
internal fun landscape.spine.SpineActor.toggleMirror() {
    isMirrored = !isMirrored
}

/**
 * Same call as ArenaActor.selectGait.
 */
internal fun landscape.spine.SpineActor.setGaitMode(name: String) = setGait(name)

/** The walk speed; grandpa, who has none set (NaN), walks at his stride's pace. */
internal fun landscape.spine.SpineActor.getWalkSpeed(): Float = walkSpeed.takeUnless { it.isNaN() } ?: (this as? Grandpa)?.strideSpeed() ?: walkSpeed

internal fun landscape.spine.SpineActor.getAnimationNames(): Array<String> = trackNames

internal fun landscape.spine.SpineActor.getTrack(track: Int): SpineTrackEntry? = trackAt(track)

internal fun landscape.spine.SpineActor.getSpine(): rs.lib.mp.spine.SpineObject = spine

internal fun rs.lib.mp.gl.actor.Actor.setWorldY(value: Float) {
    worldY = value
}

internal fun rs.lib.mp.spine.SpineObject.getState(): rs.lib.mp.spine.SpineAnimationState = state

internal fun SpineTrackEntry.getAnimationName(): String? = animationName

internal fun SpineTrackEntry.getCurrentFrame(): Int = currentFrame

/**
 * Wraps name and loop into AnimationParams; start below takes prebuilt params. Both return
 * playAnimation's entry as is, null included.
 */
internal fun app.arena.SpineAnimationPlayer.play(track: Int, name: String, loop: Boolean): SpineTrackEntry? =
    playAnimation(track, landscape.spine.AnimationParams(name, loop))

internal fun app.arena.SpineAnimationPlayer.start(track: Int, params: landscape.spine.AnimationParams): SpineTrackEntry? =
    playAnimation(track, params)

/**
 * Forwards to nextFloat, which gives a value from 0 inclusive to 1 exclusive.
 */
internal fun kotlin.random.Random.getFloat(): Float = nextFloat()

internal fun navigation.NavMesh.getMarker(id: Int): navigation.NavMesh.Node = getNode(id)

internal fun navigation.NavMesh.Node.getPosition(): geometry.Point2 = position

internal fun geometry.Vector3.getCoords(): FloatArray = data

/**
 * Ignores the receiver: every context returns the same Clock.threadController.
 */
internal fun id.LandscapeContext.getThreadController(): rs.core.thread.ThreadController = app.thread.Clock.threadController

internal fun app.arena.BaseArena.getSoundManager(): sound.SoundManager = projector

/**
 * Same array as getCoords above: both read the vector's data.
 */
internal val geometry.Vector3.values: FloatArray
    get() = data

/** Plays [name] on [track] after the clip playing there ([queue]), looped or not. */
internal fun app.arena.SpineAnimationPlayer.addNamed(track: Int, name: String, loop: Boolean, queue: Boolean): SpineTrackEntry? =
    playNamed(track, name, loop, queue)
