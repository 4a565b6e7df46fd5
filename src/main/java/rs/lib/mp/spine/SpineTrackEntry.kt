/*
 * Wraps one native Spine track entry, identified by the pointer cptr, and forwards property reads
 * and writes to the bridge returned by Physics.engine.getSpine(). Frame helpers convert between
 * seconds and frames at a fixed 30 frames a second, both per instance (currentFrame, setFrame) and
 * in the companion. Listeners are wrapped in a SpineAnimationStateListener tagged with
 * rendererHash and registered natively. When the native side fires, companion onEvent builds fresh
 * Kotlin wrappers for the state and entry pointers and hands them to that listener. Besides
 * timeScale, isPlaying, the listener flags and the listener property, every value is read live
 * from native code.
 */
package rs.lib.mp.spine

import j5.Physics
import logging.Log

class SpineTrackEntry(private val cptr: Long, val rendererHash: Int) {
    /**
     * Computed once, at construction; a zero pointer gives true.
     */
    val isNull: Boolean = cptr == 0L
    /**
     * The getter returns this cached value, not the native one, so stop(), which writes 0 natively
     * without touching it, leaves timeScale reporting the last value set here.
     */
    private var _timeScale: Float = 1f
    var timeScale: Float
        get() = _timeScale
        set(value) {
            _timeScale = value
            Physics.engine.getSpine().trackEntrySetTimeScale(cptr, value)
        }

    val animationName: String?
        get() = Physics.engine.getSpine().trackEntryGetAnimationName(cptr)

    var animationEnd: Float
        get() = Physics.engine.getSpine().trackEntryGetAnimationEnd(cptr)
        set(value) {
            Physics.engine.getSpine().trackEntrySetAnimationEnd(cptr, value)
        }

    var animationStart: Float
        get() = Physics.engine.getSpine().trackEntryGetAnimationStart(cptr)
        set(value) {
            Physics.engine.getSpine().trackEntrySetAnimationStart(cptr, value)
        }

    val trackRemainingTime: Float
        get() = Physics.engine.getSpine().trackEntryGetTrackRemainingTime(cptr)

    var trackTime: Float
        get() = Physics.engine.getSpine().trackEntryGetTrackTime(cptr)
        set(value) {
            Physics.engine.getSpine().trackEntrySetTrackTime(cptr, value)
        }

    /**
     * Length of the animation window in seconds; setTrackDuration writes it back by moving
     * animationEnd.
     */
    val trackDuration: Float
        get() = animationEnd - animationStart

    /**
     * Truncates: trackTime 1.25 s gives 37.5, so frame 37.
     */
    val currentFrame: Int get() = (trackTime * SPINE_FPS).toInt()
    val frameCount: Int get() = (trackDuration * SPINE_FPS).toInt()

    /**
     * Wraps for looping playback: trackTime 2.5 over duration 1 gives 0.5. A duration of 0 makes
     * the result NaN, and a negative trackTime gives a negative result, as Kotlin's rem keeps the
     * dividend's sign.
     */
    val trackTimeNormalized: Float
        get() = trackTime / trackDuration % 1
    /**
     * Does not wrap: trackTime 2.5 over duration 1 gives 1.
     */
    val trackTimeNormalizedClamped: Float
        get() = (trackTime / trackDuration).coerceIn(0f, 1f)

    val isComplete: Boolean
        get() = Physics.engine.getSpine().trackEntryIsComplete(cptr)

    /**
     * Set true by setListener and false by removeListener.
     */
    var isListenerPending = false
        private set
    /**
     * True only while a listener callback for event type 3 runs inside the wrapper built by
     * setListener.
     */
    var isCompleteEventRunning: Boolean = false
        private set
    /**
     * Starts true, and only stop() clears it; nothing in this class sets it back to true.
     */
    var isPlaying: Boolean = true
        private set

    /**
     * Throws IllegalStateException when the native name is null.
     */
    fun requireAnimationName(): String = checkNotNull(animationName)

    /**
     * Goes through setListener, so it replaces whatever that call replaces and ignores events of
     * every other type.
     */
    fun runOnComplete(lambda: () -> Unit) {
        // Event type 3 is the complete event
        setListener { _, type, _, _ -> if (type == 3) lambda() }
    }

    fun setAlpha(alpha: Float) {
        Physics.engine.getSpine().trackEntrySetAlpha(cptr, alpha)
    }

    fun setAnimationLast(animationLast: Float) {
        Physics.engine.getSpine().trackEntrySetAnimationLast(cptr, animationLast)
    }

    fun setDelay(delay: Float) {
        Physics.engine.getSpine().trackEntrySetDelay(cptr, delay)
    }

    /**
     * Frame 45 becomes 1.5 s.
     */
    fun setFrame(frame: Int) {
        trackTime = frame / SPINE_FPS.toFloat()
    }

    /** The listener last set as a property; setting it registers it as [setListener] does. */
    var listener: ((SpineAnimationState, Int, SpineTrackEntry, String) -> Unit)? = null
        /**
         * Renamed on the JVM because the default setter name would clash with setListener taking
         * the same function type. Null clears the native listener through removeListener.
         */
        @JvmName("setListenerValue") set(value) {
            field = value
            if (value != null) setListener(value) else removeListener()
        }

    /**
     * Each call builds a new wrapper and hands it to the bridge with cptr and rendererHash. The
     * wrapper rejects nesting: if any event arrives while a type 3 callback is still running, it
     * logs the flag and the type and throws IllegalStateException.
     */
    fun setListener(lambda: (SpineAnimationState, Int, SpineTrackEntry, String) -> Unit) {
        isListenerPending = true
        val bridge = Physics.engine.getSpine()
        val wrapper = object : SpineAnimationStateListener(rendererHash) {
            override fun onEvent(state: SpineAnimationState, type: Int, entry: SpineTrackEntry, event: String) {
                if (isCompleteEventRunning) {
                    Log.putBoolean("isCompleteEventRunning", isCompleteEventRunning)
                    Log.putInt("type", type)
                    throw IllegalStateException("isCompleteEventRunning")
                }
                // Raised only for the complete event, so events arriving inside callbacks of other
                // types pass through.
                isCompleteEventRunning = type == 3
                lambda.invoke(state, type, entry, event)
                isCompleteEventRunning = false
            }
        }
        bridge.trackEntrySetListener(cptr, rendererHash, wrapper)
    }

    fun setLoop(loop: Boolean) {
        Physics.engine.getSpine().trackEntrySetLoop(cptr, loop)
    }

    fun setMixDuration(mixDuration: Float) {
        Physics.engine.getSpine().trackEntrySetMixDuration(cptr, mixDuration)
    }

    fun setMixTime(mixTime: Float) {
        Physics.engine.getSpine().trackEntrySetMixTime(cptr, mixTime)
    }

    fun setReverse(reverse: Boolean) {
        Physics.engine.getSpine().trackEntrySetReverse(cptr, reverse)
    }

    fun setShortestRotation(shortestRotation: Boolean) {
        Physics.engine.getSpine().trackEntrySetShortestRotation(cptr, shortestRotation)
    }

    /**
     * Keeps the start and moves the end: start 0.5 with duration 2 gives end 2.5.
     */
    fun setTrackDuration(trackDuration: Float) {
        animationEnd = animationStart + trackDuration
    }

    fun setTrackEnd(trackEnd: Float) {
        Physics.engine.getSpine().trackEntrySetTrackEnd(cptr, trackEnd)
    }

    /**
     * Passing null to the bridge clears the native listener; the listener property keeps its
     * value.
     */
    fun removeListener() {
        isListenerPending = false
        Physics.engine.getSpine().trackEntrySetListener(cptr, rendererHash, null)
    }

    /**
     * Freezes playback by setting the native time scale to 0; playback resumes only when timeScale
     * is set again.
     */
    fun stop() {
        isPlaying = false
        Physics.engine.getSpine().trackEntrySetTimeScale(cptr, 0f)
    }

    companion object {
        /**
         * Fixed frame rate behind every frame conversion in this class.
         */
        const val SPINE_FPS = 30

        fun frameToSeconds(frame: Int) = frame / SPINE_FPS.toFloat()

        /** The time in seconds of [frame] at [fps] frames a second. */
        fun frameToTime(frame: Int, fps: Float): Float = frame / fps

        /**
         * Converts both ends: 15..45 becomes 0.5..1.5 s.
         */
        fun frameToSeconds(frame: IntRange): ClosedFloatingPointRange<Float> = frame.first / SPINE_FPS.toFloat()..frame.last / SPINE_FPS.toFloat()

        /**
         * Frame 45 gives 45000 / 30 = 1500 ms; the product frame * 1000 is computed in Int before
         * the float division.
         */
        fun frameToMs(frame: Int) = (frame * 1000 / SPINE_FPS.toFloat()).toLong()

        /**
         * Truncates toward zero: 1.26 s gives 37.8, so frame 37.
         */
        fun secondsToFrame(seconds: Float) = (seconds * SPINE_FPS).toInt()

        /**
         * Entry point for native events. It wraps statePtr and entryPtr in new objects on each
         * call, so the entry passed to the listener is a fresh SpineTrackEntry whose isPlaying and
         * listener flags start at their defaults.
         */
        fun onEvent(listener: SpineAnimationStateListener, statePtr: Long, type: Int, entryPtr: Long, event: String) {
            val state = SpineAnimationState(listener.rendererHash)
            state.cptr = statePtr
            val entry = SpineTrackEntry(entryPtr, listener.rendererHash)
            listener.onEvent(state, type, entry, event)
        }
    }
}
