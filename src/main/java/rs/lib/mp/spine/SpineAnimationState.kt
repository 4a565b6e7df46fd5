/*
 * Forms a thin handle on a native animation state: each method passes cptr, and often
 * rendererHash, to the engine's spine interface. Calls that yield a track wrap the returned value
 * in a new SpineTrackEntry carrying the same rendererHash, so each call gives a fresh wrapper.
 * cptr starts at 0 and is set from outside, and isNull checks it. The companion's onEvent builds a
 * short-lived state wrapper from a raw pointer to pass events to a listener.
 */
package rs.lib.mp.spine

import j5.Physics

class SpineAnimationState(val rendererHash: Int) {
    var cptr: Long = 0

    fun addAnimation(trackIndex: Int, animationName: String, loop: Boolean, delay: Float): SpineTrackEntry {
        // Unlike getCurrent, this result is wrapped without a zero check, and so is every other
        // call that returns an entry.
        val trackCptr = Physics.engine.getSpine().animStateAddAnimation(cptr, rendererHash, trackIndex, animationName, loop, delay)
        return SpineTrackEntry(trackCptr, rendererHash)
    }

    fun addEmptyAnimation(trackIndex: Int, mixDuration: Float, delay: Float): SpineTrackEntry {
        val trackCptr = Physics.engine.getSpine().animStateAddEmptyAnimation(cptr, rendererHash, trackIndex, mixDuration, delay)
        return SpineTrackEntry(trackCptr, rendererHash)
    }

    fun clearTrack(trackIndex: Int) {
        Physics.engine.getSpine().animStateClearTrack(cptr, trackIndex)
    }

    fun clearTracks() {
        Physics.engine.getSpine().animStateClearTracks(cptr)
    }

    /**
     * Only the native state is toggled here; this class keeps no flag for whether queuing is
     * enabled.
     */
    fun disableQueue() {
        Physics.engine.getSpine().animStateDisableQueue(cptr)
    }
    fun enableQueue() {
        Physics.engine.getSpine().animStateEnableQueue(cptr)
    }

    fun getAnimationDuration(animationName: String): Float {
        return Physics.engine.getSpine().animStateGetAnimationDuration(cptr, rendererHash, animationName)
    }

    fun getCurrent(trackIndex: Int): SpineTrackEntry? {
        val trackCptr = Physics.engine.getSpine().animStateGetCurrent(cptr, trackIndex)
        // A zero from the native call means that track has nothing current, so the caller gets
        // null instead of a wrapper.
        if (trackCptr == 0L) return null
        return SpineTrackEntry(trackCptr, rendererHash)
    }

    fun hasAnimation(animationName: String): Boolean {
        return Physics.engine.getSpine().animStateHasAnimation(cptr, rendererHash, animationName)
    }

    fun isNull(): Boolean {
        return cptr == 0L
    }

    fun setAnimation(trackIndex: Int, animationName: String, loop: Boolean): SpineTrackEntry {
        val trackCptr = Physics.engine.getSpine().animStateSetAnimation(cptr, rendererHash, trackIndex, animationName, loop)
        return SpineTrackEntry(trackCptr, rendererHash)
    }

    fun setEmptyAnimation(trackIndex: Int, mixDuration: Float): SpineTrackEntry {
        val trackCptr = Physics.engine.getSpine().animStateSetEmptyAnimation(cptr, rendererHash, trackIndex, mixDuration)
        return SpineTrackEntry(trackCptr, rendererHash)
    }

    fun setEmptyAnimations(mixDuration: Float) {
        Physics.engine.getSpine().animStateSetEmptyAnimations(cptr, rendererHash, mixDuration)
    }

    fun setListener(listener: SpineAnimationStateListener) {
        Physics.engine.getSpine().animStateSetListener(cptr, rendererHash, listener)
    }

    fun setTimeScale(timeScale: Float) {
        Physics.engine.getSpine().animStateSetTimeScale(cptr, timeScale)
    }

    companion object {
        
        /**
         * Does nothing when listener is null. Otherwise it wraps stateCptr and entryCptr with the
         * listener's rendererHash, making new objects instead of reusing an existing state
         * instance.
         */
        fun onEvent(listener: SpineAnimationStateListener?, stateCptr: Long, trackIndex: Int, entryCptr: Long, name: String) {
            if (listener != null) {
                val animationState = SpineAnimationState(listener.rendererHash)
                animationState.cptr = stateCptr
                listener.onEvent(animationState, trackIndex, SpineTrackEntry(entryCptr, listener.rendererHash), name)
            }
        }
    }

}
