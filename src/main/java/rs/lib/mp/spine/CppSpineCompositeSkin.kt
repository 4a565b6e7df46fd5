/*
 * Wraps a composite skin created natively from its name, with children added through addSkin;
 * destroy may run only once and then zeroes cptr.
 */
package rs.lib.mp.spine

import j5.Physics

class CppSpineCompositeSkin(name: String) : SpineSkin(Physics.engine.getSpine().createCompositeSkin(name), name) {

    var isDestroyed = false
        private set

    fun addSkin(skin: SpineSkin) {
        Physics.engine.getSpine().skinAddChild(cptr, skin.cptr)
    }

    fun destroy() {
        // A second call throws instead of reaching destroyCompositeSkin again.
        if (isDestroyed) throw IllegalStateException("CppSpineCompositeSkin is already destroyed")
        isDestroyed = true
        Physics.engine.getSpine().destroyCompositeSkin(cptr)
        cptr = 0
    }
}
