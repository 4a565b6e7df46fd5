package rs.lib.mp.spine

import j5.Physics

class SpineAnimationState(val rendererHash: Int) {
    var cptr: Long = 0

    /**
     * Each call wraps the returned native pointer in a new SpineTrackEntry; no entry is cached or
     * reused.
     */
    fun addAnimation(trackIndex: Int, animationName: String, loop: Boolean, delay: Float): SpineTrackEntry {
        val trackCptr = Physics.instance.backend().spineApi().animStateAddAnimation(cptr, rendererHash, trackIndex, animationName, loop, delay)
        return SpineTrackEntry(trackCptr, rendererHash)
    }

    fun addEmptyAnimation(trackIndex: Int, mixDuration: Float, delay: Float): SpineTrackEntry {
        val trackCptr = Physics.instance.backend().spineApi().animStateAddEmptyAnimation(cptr, rendererHash, trackIndex, mixDuration, delay)
        return SpineTrackEntry(trackCptr, rendererHash)
    }

    fun clearTrack(trackIndex: Int) {
        Physics.instance.backend().spineApi().animStateClearTrack(cptr, trackIndex)
    }

    fun clearTracks() {
        Physics.instance.backend().spineApi().animStateClearTracks(cptr)
    }

    fun disableQueue() {
        Physics.instance.backend().spineApi().animStateDisableQueue(cptr)
    }
    fun enableQueue() {
        Physics.instance.backend().spineApi().animStateEnableQueue(cptr)
    }

    fun getAnimationDuration(animationName: String): Float {
        return Physics.instance.backend().spineApi().animStateGetAnimationDuration(cptr, rendererHash, animationName)
    }

    /**
     * Only this getter maps a zero pointer to null; the add and set methods wrap whatever pointer
     * comes back, zero included.
     */
    fun getCurrent(trackIndex: Int): SpineTrackEntry? {
        val trackCptr = Physics.instance.backend().spineApi().animStateGetCurrent(cptr, trackIndex)
        if (trackCptr == 0L) return null
        return SpineTrackEntry(trackCptr, rendererHash)
    }

    fun hasAnimation(animationName: String): Boolean {
        return Physics.instance.backend().spineApi().animStateHasAnimation(cptr, rendererHash, animationName)
    }

    fun isNull(): Boolean {
        return cptr == 0L
    }

    fun setAnimation(trackIndex: Int, animationName: String, loop: Boolean): SpineTrackEntry {
        val trackCptr = Physics.instance.backend().spineApi().animStateSetAnimation(cptr, rendererHash, trackIndex, animationName, loop)
        return SpineTrackEntry(trackCptr, rendererHash)
    }

    fun setEmptyAnimation(trackIndex: Int, mixDuration: Float): SpineTrackEntry {
        val trackCptr = Physics.instance.backend().spineApi().animStateSetEmptyAnimation(cptr, rendererHash, trackIndex, mixDuration)
        return SpineTrackEntry(trackCptr, rendererHash)
    }

    fun setEmptyAnimations(mixDuration: Float) {
        Physics.instance.backend().spineApi().animStateSetEmptyAnimations(cptr, rendererHash, mixDuration)
    }

    /**
     * rendererHash travels with the listener so callbacks can rebuild wrappers for the same
     * renderer.
     */
    fun setListener(listener: SpineAnimationStateListener) {
        Physics.instance.backend().spineApi().animStateSetListener(cptr, rendererHash, listener)
    }

    fun setTimeScale(timeScale: Float) {
        Physics.instance.backend().spineApi().animStateSetTimeScale(cptr, timeScale)
    }

    companion object {
        
        /**
         * Called with native pointers; builds fresh wrappers each time instead of finding the
         * original SpineAnimationState, so identity comparison with the caller's object fails. A
         * null listener drops the event.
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
