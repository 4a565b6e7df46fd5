package grandpa

import app.arena.AnimationPlayer
import app.arena.ArenaActor
import app.arena.BaseArena
import app.arena.ScriptArenaActor
import app.command.Command
import geometry.Point2
import geometry.Vector3
import landscape.spine.SpineActor
import rs.lib.mp.spine.SpineTrackEntry
import sound.AudioHandle

/* The forms grandpa's outdoor scenes (apple tree, kite, mushrooms) call the village's members by. */

/** The scene's random source. */
internal val ActorSceneBase.random: kotlin.random.Random
    get() = kotlin.random.Random.Default

/** The arena's scene events, which the scene listens to and raises. */
internal val ScriptArenaActor.animationPlayer: AnimationPlayer
    get() = actorState

internal val BaseArena.actorState: AnimationPlayer
    get() = helper

/** The landscape view the scene plays in. */
internal val ScriptArenaActor.world: app.landscape2.LandscapeView
    get() = landscapeView

internal val app.landscape2.Landscape.model: id.LandscapeContext
    get() = context

internal fun id.LandscapeContext.getSeason(): String? = seasonId

internal fun ArenaActor.loadSound(path: String): AudioHandle = arena.projector.load(path)

internal fun ArenaActor.play(sound: AudioHandle) = arenaSoundPlayer.play(sound)

/** Sets the ground velocity to [p] (x, z). */
internal fun Vector3.set(p: Point2) {
    data[0] = p.values[0]
    data[1] = 0f
    data[2] = p.values[1]
}

/** The vector scaled by [f]. */
internal fun Vector3.scl(f: Float): Vector3 = this * f

internal val Command.spineActor: SpineActor
    get() = getSpineActor()

internal fun SpineActor.getTrackAt(track: Int): SpineTrackEntry? = trackAt(track)

internal fun SpineTrackEntry.setTimeScale(value: Float) {
    timeScale = value
}

/** Seconds the scene has run. */
internal fun ScriptArenaActor.getTime(): Float = elapsedTime / 1000f

/** The actor the scene's props (the kite and its strings) hang in. */
internal val ScriptArenaActor.container: ArenaActor
    get() = arenaActor

/** The world point (x, y) of the actor's bone [name]. */
internal fun ArenaActor.findPoint(name: String): Point2 {
    val bone = getBoneDirectionPosition(name)
    return Point2(worldX + bone.values[0] * scale, worldY + bone.values[1] * scale)
}

/** The command that takes the human in through the door at the end of the scene. */
internal fun app.village.human.ScriptHuman.createHomeInCommand(): app.village.human.ScriptHuman.HomeInCommand =
    createLeaveCommand() as app.village.human.ScriptHuman.HomeInCommand

/** Places the human at the walk graph's node [node]. */
internal fun app.village.human.ScriptHuman.moveTo(node: Int) = teleportTo(node)

internal val BaseArena.renderContext: rs.lib.mp.pixi.GlRenderStage
    get() = getRenderer()

internal val rs.lib.mp.pixi.GlRenderStage.textureManager: rs.lib.mp.pixi.MpTextureManager
    get() = getTextureManager()

/** The landscape's pixels per metre. */
internal val BaseArena.scale: Float
    get() = scale()

internal val app.landscape2.LandscapeView.renderStage: rs.lib.mp.pixi.GlRenderStage
    get() = landscape.getRenderer()

internal val app.landscape2.Landscape.assetPath: String
    get() = requireAssetsUrl()

internal fun rs.core.event.EventSignal.listen(listener: (Any?) -> Unit) = add(listener)

/** The texture of [key] in a sprite tree that may not have loaded (null then). */
internal fun rs.lib.mp.pixi.SpriteTree?.getTextureForKey(key: String): rs.lib.mp.pixi.TextureRegion? = this?.getTextureForKeyOrNull(key)

/** How hard the wind blows, 0 in calm, 1 at 10 m/s. */
internal val id.LandscapeContext.windFactor: Float
    get() = windSpeed() / 10f

/** The wind the landscape view shows: its context's. */
internal val app.landscape2.LandscapeView.windModel: id.LandscapeContext
    get() = landscape.context

internal val id.LandscapeContext.windDirection: Float
    get() = getWindDirection()

internal fun rs.lib.mp.gl.actor.Actor.getPhysicsBody(): MutableList<Long> = physicsBody

/** The class of the command running now. */
internal val app.command.CommandProcessor.currentCommandClass: kotlin.reflect.KClass<out Command>
    get() = getCurrent()::class
