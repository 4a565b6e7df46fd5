package rs.lib.mp.spine

import j5.Physics

/**
 * Wraps a native bone pointer of a skeleton.
 */
class SpineBone(val cptr: Long, val rendererHash: Int) {
    val worldX: Float
        get() = Physics.engine.getSpine().boneGetWorldX(cptr)
}
