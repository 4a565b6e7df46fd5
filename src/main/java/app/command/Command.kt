package app.command

import app.arena.ScriptArenaActor
import landscape.spine.SpineActor
import logging.Log
import rs.core.event.Signal
import kotlin.reflect.KClass

/**
 * One step in a [ScriptArenaActor]'s command queue. The [CommandProcessor] attaches it to the
 * script, calls [start], then [update] with the frame time in seconds until it calls [finish].
 */
abstract class Command {
    lateinit var script: ScriptArenaActor
        private set

    /** Name shown in logs. */
    open val name: String
        get() = labelP

    /** The command's label; a command that names itself overrides it. */
    open val labelP: String
        get() = this::class.simpleName ?: "command"

    /** The script that runs the command. */
    val owner: ScriptArenaActor
        get() = script

    /** Dispatched with this command when it finishes, cancelled or not. */
    val onFinish = Signal<Command>()

    var isCancelled = false

    private var finished = false

    private var blocked = false

    private var running = true

    /** Whether the command moves the actor; commands that only play animations clear it. */
    open fun isRunning(): Boolean = running

    fun setRunning(value: Boolean) {
        running = value
    }

    /** Logs an update that arrives while the script's command processor is frozen. */
    protected fun checkFrozenUpdate() {
        if (script.commandProcessor.isFrozen()) {
            Log.error(IllegalStateException("$name updated while CommandProcessor is frozen"))
        }
    }

    /** The spine actor the script drives. */
    fun getSpineActor(): SpineActor = script.arenaActor

    /** The actor the command moves, as [getSpineActor]. */
    fun getCreature(): SpineActor = getSpineActor()

    fun attach(script: ScriptArenaActor) {
        this.script = script
    }

    /** Called when the command is queued. */
    open fun onAdd() {}

    /** The category the processor files the command under; Command itself means its own class. */
    open fun commandType(): KClass<out Command> = Command::class

    fun setBlocked(blocked: Boolean) {
        this.blocked = blocked
    }

    open fun start() {
        onStart()
        execute()
    }

    /** The command's work as it starts, after [onStart], as the tree's later commands name it. */
    open fun execute() {}

    /** Called once when the command stops, finished or cancelled. */
    open fun onStop() {}

    /** The command's start, as the tree's commands name it; plays the command's clip ([play]) unless overridden. */
    open fun onStart() = play()

    /** Plays the command's clip, as the track commands name their start; by default the command's [onBegin], then [onPlay]. */
    open fun play() {
        onBegin()
        onPlay()
    }

    /** The command's start after [onBegin], as the snowball fight's sound action names it. */
    open fun onPlay() {}

    /** The command's start, as the ski moves name it. */
    open fun onBegin() {}

    /** The name of the track the command plays on. */
    open fun getTrackName(): String = name

    /** The script the command runs in. */
    val scriptArena: ScriptArenaActor
        get() = script

    /** [updateTrack] under the name the track commands call. */
    protected fun updateEntry(track: Int, dt: Float) = updateTrack(track, dt)

    /** Finishes the command once the animation on [track] has completed or is gone; [dt] is the frame time in seconds. */
    protected fun updateTrack(track: Int, dt: Float) {
        val entry = getSpineActor().trackAt(track)
        if (entry == null || entry.isComplete) finish()
    }

    /** Advances the command by [dt] seconds. */
    open fun update(dt: Float) = onUpdate(dt)

    /** The command's step of [deltaTime] seconds, as the tree's commands name it. */
    open fun onUpdate(deltaTime: Float) = onTick(deltaTime)

    fun isFinished(): Boolean = finished

    open fun finish() {
        if (finished) return
        finished = true
        onStop()
        onFinish()
        onFinish.dispatch(this)
    }

    open fun cancel() {
        if (finished) return
        isCancelled = true
        finish()
    }

    /** The command's label in logs; its name unless it gives one. */
    open fun getLabel(): String? = name

    /** Finishes the command on the first update at which [condition] holds; [dt] is the frame time in seconds. */
    fun waitUntil(dt: Float, condition: () -> Boolean) {
        if (condition()) finish()
    }

    /** As [waitUntil], under the name the kite's commands call it by. */
    fun updateUntil(dt: Float, condition: () -> Boolean) = waitUntil(dt, condition)

    private var scheduledDone = false

    /**
     * Runs [callback] once, when the actor's first track has played [frame] frames (30 a second),
     * and finishes the command when that track has played out.
     */
    fun scheduleAt(frame: Int, dt: Float, callback: () -> Unit) {
        val entry = getSpineActor().trackAt(0)
        if (!scheduledDone && (entry == null || entry.trackTime >= rs.lib.mp.spine.SpineTrackEntry.frameToTime(frame, 30f))) {
            scheduledDone = true
            callback()
        }
        if (entry == null || entry.isComplete) finish()
    }

    /* The forms the tree's ski moves are written in. */

    /** Ends the command. */
    open fun end() = finish()

    /** What the command does, for the log. */
    open fun describe(): String = name

    /** The scene the command runs in. */
    fun owner(): grandpa.ActorSceneBase = script as grandpa.ActorSceneBase

    /** The animation the command names itself by; null for none. */
    open fun getAnimationName(): String? = null

    /** Called once when the command finishes, cancelled or not. */
    open fun onFinish() {}

    /** Finishes the command once the animation on [track] has completed or is gone. */
    protected fun advanceTrack(track: Int, dt: Float) = updateTrack(track, dt)

    /** The command's step of [dt] seconds, as the tree's later commands name it. */
    open fun onTick(dt: Float) = update3(dt)

    /** The command's step of [dt] seconds, as the winter fishing's commands name it. */
    open fun update3(dt: Float) {}

    /** The command's name, as the winter fishing's commands give it. */
    open fun getName3(): String = name
}
