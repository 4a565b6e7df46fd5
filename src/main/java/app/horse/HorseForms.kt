package app.horse

import actor.command.CommandGo
import app.arena.ArenaActor
import app.arena.ArenaLevel
import app.arena.ScriptArenaActor
import app.command.Command
import geometry.Rect2
import landscape.spine.SpineActor
import rs.core.event.ObservableValue
import script.Script
import sound.AudioHandle
import util.DirectionUtils

/** How far past the view's edge the actor may go before it counts as gone: the cart's ride sets it. */
internal var ArenaActor.angle: Float
    get() = offscreenMargin
    set(value) {
        offscreenMargin = value
    }

internal val ScriptArenaActor.season: String? get() = worldModel.context.seasonId

/** The script runs its queued commands on its own, not paused. */
internal var ScriptArenaActor.autoRun: Boolean
    get() = !paused
    set(value) {
        paused = !value
    }

internal val ScriptArenaActor.isPlayable: Boolean get() = arenaActor.isPlayableFlag()

internal val Script.isPlaying: Boolean get() = isPlay

/** The scene ended by its own course, not cancelled. */
internal val Script.finishRequested: Boolean get() = !isCancelled

/** Tells the actor that its activity is over. */
internal fun ScriptArenaActor.notifyFinished() = arenaActor.finishActivity()

internal fun ScriptArenaActor.addTask(cmd: Command) = add(cmd)

/** The sides and the sign the scene's actor enters by: from the edge behind its facing. */
internal class EntryUnits(val unitX: Int, val unitY: Float)

internal val ScriptArenaActor.diagonalViewSpeed2: EntryUnits
    get() = EntryUnits(DirectionUtils.opposite(actor.direction), DirectionUtils.sign(actor.direction).toFloat())

internal fun ArenaActor.edgeWorldX(side: Int, worldZ: Float): Float = getOffViewportWorldX(side, worldZ)

/** The level's depth. */
internal fun ArenaLevel.level(): Float = size

internal var CommandGo.noStepEffect: Boolean
    get() = getNoStepEffect()
    set(value) = setNoStepEffect(value)

internal var AudioHandle.isEnabled: Boolean
    get() = isPlaying
    set(value) = setEnabled(value)

internal val SpineActor.releaseLock: ObservableValue<Boolean> get() = isLocked

internal fun SpineActor.invokeReleaseCallback() = release()

internal fun SpineActor.setSkin(value: String) {
    skin = value
}

/** Calls [callback] once, when the actor's running script ends: the clip it was just told to play (grandpa's single animation); not when it is cancelled (the village closing). */
internal fun SpineActor.setFinishCallback(callback: () -> Unit) {
    checkNotNull(script).onFinishSignal.addOnce { s: Any? -> if (!(s as Script).isCancelled) callback() }
}

internal fun Rect2.shiftX(dx: Float) {
    x += dx
}
