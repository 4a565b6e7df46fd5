package rs.lib.mp.spine

import platform.Physics

/**
 * Thin wrapper over a native skeleton pointer; 0 means no skeleton is attached.
 */
class SpineSkeleton(val rendererHash: Int) {
    var cptr = 0L
    fun findBone(boneName: String): SpineBone? {
        // The native lookup returns 0 when no bone has that name, which maps to null.
        val cptr = Physics.getEngine().getSpine().skeletonFindBone(this.cptr, boneName)
        return if (cptr != 0L) SpineBone(cptr, rendererHash) else null
    }

    fun findSkin(name: String): SpineSkin? {
        val cptr = Physics.getEngine().getSpine().skeletonFindSkin(this.cptr, name)
        return if (cptr != 0L) SpineSkin(cptr, name) else null
    }

    fun getSkin(): String {
        // With no skeleton attached, or no skin set, an empty name is returned.
        if (isNull()) return ""
        return Physics.getEngine().getSpine().skeletonGetSkin(cptr) ?: return ""
    }

    fun getSlotAt(i: Int): String {
        var rv = LongArray(getSlotCount())
        return Physics.getEngine().getSpine().skeletonGetSlotAt(cptr, i)
    }

    fun getSlotCount(): Int {
        return Physics.getEngine().getSpine().skeletonGetSlotCount(cptr)
    }

    fun hasSlot(slotName: String): Boolean {
        return Physics.getEngine().getSpine().skeletonHasSlot(cptr, slotName)
    }

    fun isNull(): Boolean {
        return cptr == 0L
    }

    fun setAttachment(slotName: String, attachmentName: String) {
        Physics.getEngine().getSpine().skeletonSetAttachment(cptr, slotName, attachmentName)
    }

    fun setScaleX(scale: Float) {
        Physics.getEngine().getSpine().skeletonSetScaleX(cptr, scale)
    }

    fun setScaleY(scale: Float) {
        Physics.getEngine().getSpine().skeletonSetScaleY(cptr, scale)
    }

    fun setSkin(skinName: String) {
        check(!isNull())
        // An empty skin name clears the skin by passing a 0 pointer.
        if (skinName.isEmpty()) return setSkin(null as SpineSkin?)
        Physics.getEngine().getSpine().skeletonSetSkin(cptr, skinName)
    }

    fun setToSetupPose() {
        Physics.getEngine().getSpine().skeletonSetToSetupPose(cptr)
    }

    fun setSkin(skin: SpineSkin?) {
        check(!isNull())
        Physics.getEngine().getSpine().skeletonSetSkinObj(cptr, skin?.cptr ?: 0)
    }
}
