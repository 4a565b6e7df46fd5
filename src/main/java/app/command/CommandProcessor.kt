/*
 * Keeps an actor script's queue of commands and runs one at a time as current. Commands enter
 * through addCommand, addCommands or insertCommands, or are parked by addPending and moved to the
 * front by flushPending at the next advance. Each of these attaches the command, calls onAdd and
 * unpauses the script. advance finishes the current command and starts queue heads until one stays
 * unfinished, asking the script's AI for more when the queue runs dry and falling back to an
 * internal empty command. update drives the current command each frame and calls advance whenever
 * it ends.
 */
package app.command

import app.arena.ScriptArenaActor
import kotlin.reflect.KClass
import logging.Log
import rs.core.MpLogger

class CommandProcessor(private val script: ScriptArenaActor) {
    private var currentType: KClass<out Command> = EmptyCommand::class
    /**
     * Commands waiting to run, in order; addCommand and addCommands reject more than 100 entries
     * with check.
     */
    private val commandQueue: MutableList<Command> = ArrayList()
    /**
     * Commands added through addPending, held apart until flushPending splices them into
     * commandQueue.
     */
    private val pendingCommands: MutableList<Command> = ArrayList()
    private var current: Command = EmptyCommand(script)

    /**
     * Raised around each start call in startCommand, so isExecuting is true while a command
     * starts.
     */
    private var executionDepth = 0
    private fun checkNotFrozen() {
        // Only logs when frozen; the caller goes on and still changes the queue.
        if (frozen) {
            Log.error(IllegalStateException("CommandProcessor is frozen"))
        }
    }

    fun addCommand(cmd: Command) {
        checkNotFrozen()
        commandQueue.add(cmd)
        check(commandQueue.size <= 100) { "cmdQueue is way too big" }
        cmd.attach(script)
        cmd.onAdd()
        script.paused = false
    }

    fun insertCommands(i: Int, cmds: List<Command>) {
        checkNotFrozen()
        commandQueue.addAll(i, cmds)
        for (c in cmds) {
            c.attach(script)
            c.onAdd()
        }
        script.paused = false
    }

    fun addCommands(cmds: List<Command>) {
        checkNotFrozen()
        commandQueue.addAll(cmds)
        check(commandQueue.size <= 100) { "cmdQueue is way too big" }
        for (c in cmds) {
            c.attach(script)
            c.onAdd()
        }
        script.paused = false
    }

    fun addPending(cmd: Command) {
        checkNotFrozen()
        pendingCommands.add(cmd)
        cmd.attach(script)
        cmd.onAdd()
        script.paused = false
    }

    fun flushPending(toEnd: Boolean = false) {
        // With toEnd false, pending commands go ahead of everything queued, so they run next.
        val i = if (toEnd) commandQueue.size else 0
        if (pendingCommands.isNotEmpty()) {
            checkNotFrozen()
        }
        commandQueue.addAll(i, pendingCommands)
        pendingCommands.clear()
        script.paused = false
    }

    fun reset() {
        // Finishes current first so its finish logic runs, then empties the queue; pending
        // commands are kept.
        finishCurrent()
        clearQueue()
    }

    fun finishCurrent() {
        if (!current.isFinished()) {
            current.finish()
        }
    }

    fun getPendingCommands(): List<Command> {
        return pendingCommands
    }

    fun getCommandQueue(): List<Command> {
        return commandQueue
    }

    fun getCurrent(): Command {
        return current
    }

    fun getCurrentType(): KClass<out Command> {
        return currentType
    }

    fun isQueueEmpty(): Boolean {
        return commandQueue.isEmpty()
    }

    val isExecuting: Boolean
        get() = executionDepth != 0

    /**
     * Returns the first queued command if it is of type [type], otherwise null.
     */
    fun findLeadingOfType(type: KClass<out Command>): Command? {
        val result: MutableList<Command?> = mutableListOf()
        for (c in commandQueue) {
            if (!type.isInstance(c)) {
                break
            }
            result.add(c)
        }
        return result.firstOrNull()
    }

    /**
     * Returns true only if a started command is still running; false when the queue ended in the
     * empty command or the call was refused.
     */
    fun advance(isCalledByCommand: Boolean = true): Boolean {
        if (!current.isFinished()) {
            // From outside a command (isCalledByCommand false), a real command still running is
            // not cut short; only the empty command may be replaced.
            if (!isCalledByCommand && currentType != EmptyCommand::class) {
                return false
            }
            current.finish()
        }
        // The size limit is enforced here only while MpLogger.rd is false.
        if (commandQueue.size > 100 && !MpLogger.rd) {
            throw IllegalStateException("cmdQueue is way too big")
        }
        while (true) {
            // Commands added while a command was executing run next.
            if (pendingCommands.isNotEmpty()) flushPending()
            if (commandQueue.isEmpty()) {
                // With the queue empty, the script's aiFunc, or think when none is set, gets a
                // chance to queue more work.
                if (script.aiEnabled) {
                    val aiFunc = script.aiFunc
                    aiFunc?.invoke(script) ?: script.think()
                }
                if (commandQueue.isEmpty()) {
                    // The empty command is started only when a real one was last, so currentType
                    // then marks the processor as idle for update and advance.
                    if (currentType != EmptyCommand::class) {
                        startCommand(EmptyCommand(script))
                        return false
                    }
                    return false
                }
            }
            // A command that finishes inside start, such as a CallbackCommand, is skipped and the
            // loop takes the next one.
            startCommand(commandQueue.removeAt(0))
            if (!current.isFinished()) {
                break
            }
        }
        return true
    }

    fun removeMatching(predicate: (Command) -> Boolean): Boolean {
        return commandQueue.removeAll(predicate)
    }

    fun clearQueue() {
        commandQueue.clear()
    }

    /** Drops the commands added while a command ran, which [flushPending] has not moved into the queue yet. */
    fun clearPending() {
        pendingCommands.clear()
    }

    /**
     * Placeholder that runs when nothing is queued; its class is what currentType is compared with
     * to mean idle.
     */
    private inner class EmptyCommand(script: ScriptArenaActor) : Command() {
        override val name: String
            get() = "empty"

        init {
            attach(script)
        }
    }

    fun startCommand(cmd: Command) {
        cmd.attach(script)
        current = cmd
        // A command can report a commandType other than Command::class to be grouped under it;
        // otherwise its own class is used.
        currentType = if (cmd.commandType() == Command::class) cmd::class else cmd.commandType()
        script.onCommandReset(current)
        executionDepth++
        if (script.isBlocked()) {
            current.setBlocked(true)
        }
        current.start()
        executionDepth--
    }

    private var frozen = false

    fun setFrozen(g: Boolean) {
        frozen = g
    }

    fun isFrozen(): Boolean = frozen

    /** An uninterruptible processor locks its script against interruption. */
    fun setInterruptible(interruptible: Boolean) {
        script.locked = !interruptible
    }

    fun update(f: Float) {
        // && binds tighter than ||: a running real command is updated directly, otherwise advance
        // must start one. If current ends in its update, the loop advances and updates the next
        // one in the same frame.
        while (!current.isFinished() && currentType != EmptyCommand::class || advance()) {
            current.update(f)
            if (!current.isFinished()) break
        }
    }
}
