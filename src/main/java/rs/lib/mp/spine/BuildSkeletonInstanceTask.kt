/*
 * Creates a skeleton instance through the engine's spine interface in one synchronous start step.
 * It stores the returned handle, then marks the task done.
 */
package rs.lib.mp.spine

import j5.Physics
import rs.core.task.RsTask

class BuildSkeletonInstanceTask(val spineManager: RsSpineManager,
                                val atlasPath: String,
                                val skelPaths: Array<String>,
                                val atlasData: ByteArray?,
                                val skeletonsData: Array<ByteArray>?
                                ) : RsTask() {
    /**
     * Stays -1 until doStart assigns the native result.
     */
    var skeletonHandle = -1
    val cptr = longArrayOf(0, 0, 0)

    override fun doStart() {
        // The cache path runs only when both byte inputs are null; if either is present,
        // addSkeleton receives both, so one may still be null.
        if (atlasData == null && skeletonsData == null) {
            skeletonHandle = Physics.engine.getSpine().createInstanceFromCache(spineManager.renderer.hashCode(), spineManager.pointer, atlasPath, skelPaths, cptr)
        } else {
            skeletonHandle = Physics.engine.getSpine().addSkeleton(spineManager.renderer.hashCode(), spineManager.pointer, atlasPath, skelPaths, atlasData, skeletonsData, cptr)
        }
        done()
    }
}
