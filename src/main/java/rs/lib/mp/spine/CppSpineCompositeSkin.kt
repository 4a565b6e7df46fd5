package rs.lib.mp.spine

class CppSpineCompositeSkin(name: String) : SpineSkin(spine.createCompositeSkin(name), name) {

    var isDestroyed = false
        private set

    fun addSkin(skin: SpineSkin) {
        spine.skinAddChild(cptr, skin.cptr)
    }

    fun destroy() {
        // A second destroy throws rather than freeing the native skin twice.
        if (isDestroyed) throw IllegalStateException("CppSpineCompositeSkin is already destroyed")
        isDestroyed = true
        spine.destroyCompositeSkin(cptr)
        // Zeroing cptr keeps later calls from reaching the freed native object.
        cptr = 0
    }
}
