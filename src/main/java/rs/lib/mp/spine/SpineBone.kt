/*
 * Exposes a native skeleton bone's world position and scale, each access calling the engine's
 * spine bridge with the bone pointer, so no value is cached here.
 */
package rs.lib.mp.spine

import j5.Physics

/**
 * Wraps a native bone pointer of a skeleton.
 */
class SpineBone(val cptr: Long, val rendererHash: Int) {
    val worldX: Float
        get() = Physics.engine.getSpine().boneGetWorldX(cptr)

    val worldY: Float
        get() = Physics.engine.getSpine().boneGetWorldY(cptr)

    /**
     * Setting a scale passes the value straight to the native bone.
     */
    var scaleX: Float
        get() = Physics.engine.getSpine().boneGetScaleX(cptr)
        set(value) = Physics.engine.getSpine().boneSetScaleX(cptr, value)

    var scaleY: Float
        get() = Physics.engine.getSpine().boneGetScaleY(cptr)
        set(value) = Physics.engine.getSpine().boneSetScaleY(cptr, value)
}
