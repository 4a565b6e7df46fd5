/*
 * Wraps a native skeleton pointer and forwards each call to the engine's Spine bindings. cptr
 * starts at 0 until SpineObjectLoadTask sets it after the skeleton is built, and isNull tests for
 * that. Lookups wrap the returned native pointer, or return null when it is 0.
 */
package rs.lib.mp.spine

import j5.Physics

/**
 * rendererHash is passed on to every SpineBone this skeleton creates.
 */
class SpineSkeleton(val rendererHash: Int) {
    var cptr = 0L
    fun findBone(boneName: String): SpineBone? {
        val cptr = Physics.engine.getSpine().skeletonFindBone(this.cptr, boneName)
        return if (cptr != 0L) SpineBone(cptr, rendererHash) else null
    }

    fun findSkin(name: String): SpineSkin? {
        val cptr = Physics.engine.getSpine().skeletonFindSkin(this.cptr, name)
        return if (cptr != 0L) SpineSkin(cptr, name) else null
    }

    fun getSkin(): String {
        if (isNull()) return ""
        // Both a null skeleton pointer and a null skin name from native code give "".
        return Physics.engine.getSpine().skeletonGetSkin(cptr) ?: return ""
    }

    fun getSlotAt(i: Int): String {
        var rv = LongArray(getSlotCount())
        return Physics.engine.getSpine().skeletonGetSlotAt(cptr, i)
    }

    fun getSlotCount(): Int {
        return Physics.engine.getSpine().skeletonGetSlotCount(cptr)
    }

    fun hasSlot(slotName: String): Boolean {
        return Physics.engine.getSpine().skeletonHasSlot(cptr, slotName)
    }

    fun isNull(): Boolean {
        return cptr == 0L
    }

    fun setAttachment(slotName: String, attachmentName: String) {
        Physics.engine.getSpine().skeletonSetAttachment(cptr, slotName, attachmentName)
    }

    fun setScaleX(scale: Float) {
        Physics.engine.getSpine().skeletonSetScaleX(cptr, scale)
    }

    fun setScaleY(scale: Float) {
        Physics.engine.getSpine().skeletonSetScaleY(cptr, scale)
    }

    fun setSkin(skinName: String) {
        check(!isNull())
        // An empty name clears the skin through the SpineSkin overload, which passes pointer 0.
        if (skinName.isEmpty()) return setSkin(null as SpineSkin?)
        Physics.engine.getSpine().skeletonSetSkin(cptr, skinName)
    }

    fun setToSetupPose() {
        Physics.engine.getSpine().skeletonSetToSetupPose(cptr)
    }

    fun setSkin(skin: SpineSkin?) {
        check(!isNull())
        Physics.engine.getSpine().skeletonSetSkinObj(cptr, skin?.cptr ?: 0)
    }
}
