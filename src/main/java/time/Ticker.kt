package time

import rs.core.event.EventSignal

/**
 * The engine's frame ticker: the render loop sets time and calls tick once a frame, and onTick
 * is dispatched with the frame's delta in milliseconds.
 */
class Ticker {
    /** The current frame's time in milliseconds, pauses excluded. */
    var time = 0L

    var deltaMs = 0L
        private set

    val onTick = EventSignal()

    /** The current frame's delta in milliseconds. */
    val delta: Long get() = deltaMs

    private var isDisposed = false

    fun tick(dt: Long) {
        if (isDisposed) {
            return
        }
        deltaMs = dt
        onTick.dispatch(dt)
    }

    fun dispose() {
        isDisposed = true
    }

    fun add(listener: (Nothing) -> Any?) = onTick.add(listener)

    fun remove(listener: (Nothing) -> Any?) = onTick.remove(listener)

    /** The frame's delta in frames of 60 per second (1 at 60 fps). */
    val frameFactor: Float get() = deltaMs * 60f / 1000f

    /** The frame's delta in milliseconds, as falling things read it. */
    val fallSpeed: Float get() = deltaMs.toFloat()

    val tickEvent: EventSignal get() = onTick
    val tickSignal: EventSignal get() = onTick

    /** Dispatched every frame, as the clock's hands name it. */
    val frameEvent: EventSignal get() = onTick
}
