/*
 * Forwards animation event and mix settings to the engine's spine interface, addressing the native
 * data through cptr. cptr starts at 0 and is assigned from outside, and isNull reports whether it
 * is still 0.
 */
package rs.lib.mp.spine

import j5.Physics

class SpineAnimationData(val rendererHash: Int) {
    var cptr: Long = 0

    /**
     * The animation name, index and event name pass through unchanged, and hasEvent queries with
     * the same three values.
     */
    fun addEvent(animName: String, index: Int, eventName: String) {
        Physics.engine.getSpine().animDataAddEvent(cptr, animName, index, eventName)
    }

    fun hasEvent(animName: String, index: Int, eventName: String): Boolean {
        return Physics.engine.getSpine().animDataHasEvent(cptr, animName, index, eventName)
    }

    fun isNull(): Boolean {
        return cptr == 0L
    }

    fun setDefaultMix(defaultMix: Float) {
        Physics.engine.getSpine().animDataSetDefaultMix(cptr, defaultMix)
    }

    fun setMix(fromName: String, toName: String, mix: Float) {
        Physics.engine.getSpine().animDataSetMix(cptr, fromName, toName, mix)
    }
}
