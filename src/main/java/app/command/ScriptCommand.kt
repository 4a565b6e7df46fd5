package app.command

import script.Script

/**
 * Runs a [Script] as a command: [start] starts it, [update] ticks it (when it has no ticker of its
 * own) and the command finishes with it; [onDone] is called with the script when it finishes.
 * Cancelling the command cancels the script.
 */
class ScriptCommand(val runScript: Script, private val onDone: ((Any?) -> Unit)? = null) : Command() {

    override val name: String
        get() = "script(${runScript::class.simpleName})"

    override fun start() {
        runScript.onFinishSignal.addOnce { _: Any? ->
            onDone?.invoke(runScript)
            finish()
        }
        // A script with no subject and no parent of its own works on the actor of the script that
        // holds this command.
        if (runScript.parent == null && runScript.subject == null) runScript.subject = script.subject
        // An actor script with no actor of its own (a target's renderer) plays on the holder's.
        if (runScript is app.arena.ScriptArenaActor && !runScript.hasActor() && script.hasActor()) runScript.actor = script.actor
        runScript.start()
    }

    /** Fraction of a millisecond not yet passed to the script. */
    private var carryMs = 0f

    /** [dt] in seconds; the script takes milliseconds. */
    override fun update(dt: Float) {
        if (runScript.ticker == null) {
            carryMs += dt * 1000f
            val ms = carryMs.toLong()
            carryMs -= ms
            runScript.tick(ms)
        }
    }

    override fun cancel() {
        super.cancel()
        runScript.cancel()
    }
}
