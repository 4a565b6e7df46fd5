package app.arena

import time.Clock

/**
 * Plays arena scene events ("appear", "disappear", "rain"...) to its listeners and keeps each one playing until it is
 * stopped or its duration runs out.
 */
class AnimationPlayer {

    /**
     * A scene event of [type] raised by [source]; an exclusive event stops all others when played; [isBroadcast] marks
     * one raised for whoever listens (the player sends every event to all its listeners).
     */
    open class SceneEvent @JvmOverloads constructor(val type: String, val source: Any?, val exclusive: Boolean = false, val isBroadcast: Boolean = false) : EventBus.SceneEvent {
        /** A reply or request code carried by the event (interaction_response: 1 accepted, 0 refused). */
        var code = 0

        constructor(type: String, source: Any?, code: Int) : this(type, source) {
            this.code = code
        }

        constructor(type: String, source: Any?, code: Int, exclusive: Boolean) : this(type, source, exclusive) {
            this.code = code
        }

        val name: String
            get() = type

        /** The script that raised the event, if a script did. */
        val script: ScriptArenaActor?
            get() = source as? ScriptArenaActor
    }

    /** Receives every scene event the player plays. */
    fun interface EventListener {
        fun onEvent(e: Any?)
    }

    private val listeners = ArrayList<EventListener>()

    /** Playing event types and the clock time they end at. */
    private val playing = LinkedHashMap<String, Long>()

    fun add(listener: EventListener) {
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun remove(listener: EventListener) {
        listeners.remove(listener)
    }

    /** Plays [e] for [durationMs] milliseconds, or until stopped when the duration is 0. */
    fun play(e: SceneEvent, durationMs: Long = 0L) {
        if (e.exclusive) stopAll()
        playing[e.type] = if (durationMs > 0L) Clock.now() + durationMs else Long.MAX_VALUE
        for (listener in listeners.toList()) {
            listener.onEvent(e)
        }
    }

    fun post(e: SceneEvent) = play(e)

    fun dispatch(e: SceneEvent) = play(e)

    /** Sets the arena's state to [type]: it plays until stopped. */
    fun setState(type: String) {
        playing[type] = Long.MAX_VALUE
    }

    fun isPlaying(type: String): Boolean {
        val end = playing[type] ?: return false
        if (Clock.now() >= end) {
            playing.remove(type)
            return false
        }
        return true
    }

    fun stop(type: String) {
        playing.remove(type)
    }

    fun stopAll() {
        playing.clear()
    }

    /** Stops every event and forgets all listeners. */
    fun clear() {
        stopAll()
        listeners.clear()
    }

    fun detach(listener: EventListener) = remove(listener)

    fun unsubscribe(listener: EventListener) = remove(listener)

    fun removeListener(listener: EventListener) = remove(listener)

    /** Adds [listener]; it hears every event and picks the [type]s it handles. */
    fun subscribe(type: String, listener: EventListener) = add(listener)
}
