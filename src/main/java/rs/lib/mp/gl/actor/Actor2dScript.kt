package rs.lib.mp.gl.actor

import callback.ScriptCallback
import rs.lib.mp.pixi.PointerEvent
import script.Script

abstract class Actor2dScript : Script {
    private lateinit var _actor: Actor

    /**
     * A null actor leaves it unset, so doInit later searches the script tree for one.
     */
    constructor(actor: Actor?) : super() {
        actor?.let {
            this.actor = it
        }
    }

    override fun addScript(script: Script, callback: ScriptCallback?) {
        if (script is Actor2dScript && hasActor()) {
            // Child scripts of this kind share this script's actor once it is set; otherwise they
            // search the script tree for one in doInit.
            script.actor = actor
        }
        super.addScript(script, callback)
    }

    /**
     * Override this for concrete events.
     */
    open fun onEvent2(e: PointerEvent) {}

    protected open fun onUnconsumedEvent(e: PointerEvent) {}

    open var actor: Actor
        get() = _actor
        set(value) {
            _actor = value
        }

    /**
     * True if link to an actor is set already.
     */
    fun hasActor(): Boolean {
        return this::_actor.isInitialized
    }

    fun dispatchEvent(e: PointerEvent) {
        onEvent2(e)
    }

    /**
     * Passes the event to the owner script first, then handles it here if it is still not consumed.
     */
    open fun propagateEvent(e: PointerEvent) {
        // Owner scripts see the event first; this script handles it only if none consumed it.
        val script: Any? = parent
        if (script is Actor2dScript) {
            script.propagateEvent(e)
        }
        if (!e.isConsumed) {
            onUnconsumedEvent(e)
        }
    }

    protected override fun doInit() {
        super.doInit()
        if (!hasActor()) {
            var script: Script = this

            // Walks up at most 100 parents looking for a subject that is an Actor; reaching a
            // script with no parent throws.
            val maxAttemptCount = 100
            for (count in 0 until maxAttemptCount) {
                val actor: Any? = script.subject
                if (actor is Actor) {
                    // The loop keeps running after a match and does not stop on finding the actor.
                    this.actor = actor
                } else {
                    script = script.parent ?: throw IllegalStateException("Actor2d not found in Script tree upwards.")
                }
            }
        }
    }
}
