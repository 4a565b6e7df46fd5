/*
 * Couples two scripted arena actors: initialize links each script as the other's listener, injects
 * thinkingA and thinkingB as their AI, starts them by StartMode and keeps their play state in
 * step. A finish signal releases one script alone while its partner runs, or else calls start,
 * which ends the duel once and hands both scripts back through setupScript. When built from
 * SpineActors, scriptA and scriptB stay unset until initialize reads them from the actors.
 */
package app.arena

import landscape.spine.SpineActor
import logging.Log
import rs.lib.mp.gl.actor.Actor

abstract class DuelScripts {
    enum class StartMode {
        BOTH, A, B, NONE
    }

    /**
     * completed turns true on the first start call and blocks any later one; actorFinished records
     * that some script finished cancelled.
     */
    var initialized = false
        private set
    var completed = false
        private set
    var actorFinished = false
        private set

    lateinit var scriptA: ScriptArenaActor
    lateinit var scriptB: ScriptArenaActor
    private var actorA: SpineActor? = null
    private var actorB: SpineActor? = null

    private var startMode = StartMode.BOTH

    constructor(actorA: SpineActor, actorB: SpineActor, startNow: StartMode) {
        this.actorA = actorA
        this.actorB = actorB
        startMode = startNow
    }

    constructor(scriptA: ScriptArenaActor, scriptB: ScriptArenaActor, startNow: StartMode) {
        this.scriptA = scriptA
        this.scriptB = scriptB
        startMode = startNow
    }

    private fun onAPlayChange(play: Any?) {
        val secondActor = actorB ?: scriptB.actor
        secondActor.isPlay = play as Boolean
    }

    private fun onBPlayChange(play: Any?) {
        val firstActor = actorA ?: scriptA.actor
        firstActor.isPlay = play as Boolean
    }

    // Releases the script from the duel and gives it back its own thinking
    private fun setupScript(script: ScriptArenaActor) {
        val firstActor = actorA ?: scriptA.actor
        val secondActor = actorB ?: scriptB.actor

        // Both play handlers are removed whichever script is released, so after either leaves,
        // play changes no longer pass between the pair.
        firstActor.onPlayChange.remove(this::onAPlayChange)
        secondActor.onPlayChange.remove(this::onBPlayChange)
        script.arenaActor.pseudoZ = Float.NaN
        if (script.arenaActor.hasOwner) {
            script.arenaActor.detachFromOwner()
        }
        // Only when extractMatchingAI, given this script's own thinking reference, returns true is
        // the processor reset, and advanced again only if the script still runs.
        val alreadyInjected = script.extractMatchingAI(if (script == this.scriptA) this::thinkingA else this::thinkingB)
        if (alreadyInjected) {
            script.commandProcessor.reset()
            if (script.isRunning) {
                script.commandProcessor.advance()
            }
        }
        script.listeners.clear()
    }

    private fun getActorA(): Actor {
        return actorA ?: scriptA.actor
    }

    private fun getActorB(): Actor {
        return actorB ?: scriptB.actor
    }

    abstract fun thinkingA(me: ScriptArenaActor)

    abstract fun thinkingB(me: ScriptArenaActor)

    protected open fun onInit() {
    }

    protected open fun onBeforeStart() {
    }

    /** Called once the pair is set up, before either script advances. */
    open fun activate() {
    }

    /** Called when the duel ends and both scripts are handed back. */
    open fun deactivate() {
    }

    /**
     * Ends the duel: a second call fails the check; onBeforeStart and deactivate run before both
     * scripts are released.
     */
    open fun start() {
        check(!this.completed)
        this.completed = true
        this.onBeforeStart()
        this.deactivate()
        this.setupScript(this.scriptA)
        this.setupScript(this.scriptB)
    }

    fun initialize() {
        initialized = true
        if (this.actorA != null && this.actorB != null) {
            val firstActor = this.actorA!!
            val secondActor = this.actorB!!
            this.scriptA = firstActor.getCurrentScript() as ScriptArenaActor
            this.scriptB = secondActor.getCurrentScript() as ScriptArenaActor
        }
        this.scriptA.listeners.clear()
        this.scriptB.listeners.clear()
        this.scriptA.listeners.add(this.scriptB)
        this.scriptB.listeners.add(this.scriptA)
        this.onInit()
        this.activate()
        // Such scripts are rejected after onInit and activate have already run: both ids and
        // activities are logged, then IllegalStateException is thrown.
        if (this.scriptA.id.contains("goTarget") || this.scriptB.id.contains("goTarget")) {
            Log.putString("a.id", this.scriptA.id)
            Log.putString("b.id", this.scriptB.id)
            Log.putString("a.activity", this.scriptA.arenaActor.activity)
            Log.putString("b.activity", this.scriptB.arenaActor.activity)
            throw IllegalStateException("Unexpected script")
        } else {
            scriptA.injectAI(this, this::thinkingA)
            scriptB.injectAI(this, this::thinkingB)
            // When a script finishes, either release it alone or end the whole duel
            scriptA.onFinishSignal.add { _: Any? ->
                if (scriptA.isCancelled) {
                    actorFinished = true
                }
                // An uncancelled A is released alone while B runs; a cancelled A, or a stopped B,
                // ends the whole duel.
                if (!completed) {
                    if (!scriptA.isCancelled && scriptB.isRunning) {
                        setupScript(scriptA)
                    } else {
                        start()
                    }
                }
                return@add
            }
            scriptB.onFinishSignal.add { _: Any? ->
                if (scriptB.isCancelled) {
                    actorFinished = true
                }
                if (!completed) {
                    // Here actorFinished replaces B's own cancel flag, so an earlier cancellation
                    // of A also makes B's finish end the duel.
                    if (!actorFinished && scriptA.isRunning) {
                        setupScript(scriptB)
                    } else {
                        start()
                    }
                }
                return@add
            }
            // BOTH resets both processors before advancing either; NONE advances neither.
            when (startMode) {
                StartMode.A -> {
                    scriptA.commandProcessor.reset()
                    scriptA.commandProcessor.advance()
                }

                StartMode.B -> {
                    scriptB.commandProcessor.reset()
                    scriptB.commandProcessor.advance()
                }

                StartMode.BOTH -> {
                    scriptA.commandProcessor.reset()
                    scriptB.commandProcessor.reset()
                    scriptA.commandProcessor.advance()
                    scriptB.commandProcessor.advance()
                }

                StartMode.NONE -> {}
            }
            val firstActor = this.getActorA()
            val secondActor = this.getActorB()
            // If either actor is paused the other is paused too: A playing with B paused leaves
            // both paused.
            if (!firstActor.isPlay) {
                secondActor.isPlay = false
            }
            if (!secondActor.isPlay) {
                firstActor.isPlay = false
            }
            // Subscribing only after the sync above keeps that sync from passing through these
            // handlers.
            this.getActorA().onPlayChange.add(this::onAPlayChange)
            this.getActorB().onPlayChange.add(this::onBPlayChange)
        }
    }
}
