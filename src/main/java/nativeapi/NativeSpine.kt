/*
 * Declares the native calls for skeleton animation, grouped by what they act on: the manager,
 * loaded instances addressed by handle and rendererHash, raw skeletons and bones, composite skins,
 * animation state data, animation states and track entries. Calls either return a value or fill an
 * array that the caller passes in (outPtrs, out).
 */
package nativeapi

import rs.lib.mp.spine.SpineAnimationStateListener

/**
 * Skeleton animation (spine) part of the native library. Skeletons, animation states, state data,
 * track entries, bones and skins are native pointers (0 = none); a loaded skeleton instance is an
 * int handle (-1 = none). rendererHash picks the renderer's set of skeleton data.
 * Listener event types: 0 start, 1 interrupt, 2 end, 3 complete, 4 dispose, 5 event.
 */
interface NativeSpine {
    /**
     * Returns a manager pointer for the loading calls; destroySpineManager releases it.
     */
    fun createSpineManager(name: String): Long
    fun destroySpineManager(manager: Long)
    /**
     * Both loaders return an instance handle, -1 for none, and write native pointers into outPtrs;
     * addSkeleton also takes atlas and skeleton bytes, either of which may be null.
     */
    fun createInstanceFromCache(rendererHash: Int, manager: Long, atlasPath: String, skelPaths: Array<String>, outPtrs: LongArray): Int
    fun addSkeleton(rendererHash: Int, manager: Long, atlasPath: String, skelPaths: Array<String>, atlasData: ByteArray?, skeletonsData: Array<ByteArray>?, outPtrs: LongArray): Int
    fun freeSkeleton(handle: Int, rendererHash: Int, isAssetsLoaded: Boolean)

    // skeleton instance
    fun setSkeleton(handle: Int, rendererHash: Int, path: String, outPtrs: LongArray)
    fun update(handle: Int, rendererHash: Int, delta: Float)
    fun renderSkeleton(handle: Int, rendererHash: Int, glHandle: Int)
    fun dropSkeletonGlObjects(handle: Int, rendererHash: Int)
    /**
     * Hangs the instance attachedHandle on the slot and bone of this instance, offset, rotated and
     * scaled as given, and drawn with glHandle at alpha.
     */
    fun attachSkeletonToSlot(handle: Int, rendererHash: Int, slot: String, bone: String, x: Float, y: Float, dx: Float, dy: Float, rotation: Float, scaleX: Float, scaleY: Float, attachedHandle: Int, glHandle: Int, alpha: Float, premultipliedAlpha: Boolean)
    /**
     * Writes the bone's position into out; the ForTime variant asks for it at the given animation
     * time.
     */
    fun getBonePosition(handle: Int, rendererHash: Int, name: String, out: FloatArray)
    fun getBonePositionForTime(handle: Int, rendererHash: Int, name: String, time: Float, out: FloatArray)
    fun setBonePosition(handle: Int, rendererHash: Int, name: String, x: Float, y: Float)
    fun setBoneScale(handle: Int, rendererHash: Int, name: String, x: Float, y: Float)
    fun getBounds(handle: Int, rendererHash: Int, index: Int, out: FloatArray)
    fun getSlotBounds(handle: Int, rendererHash: Int, slot: String, out: FloatArray)
    /** Non-zero when the slot has an atlas region; out gets x, y, width, height. */
    fun getSlotAtlasRegion(handle: Int, rendererHash: Int, slot: String, out: FloatArray): Int
    /**
     * Color transforms take a multiply array and an add array; the slot variant also says whether
     * alpha is premultiplied.
     */
    fun setColorTransform(handle: Int, rendererHash: Int, mul: FloatArray, add: FloatArray)
    fun setSlotColorTransform(handle: Int, rendererHash: Int, slot: String, mul: FloatArray, add: FloatArray, premultipliedAlpha: Boolean)
    fun setSlotColor4(handle: Int, rendererHash: Int, slot: String, rgba: FloatArray)

    // skeleton
    fun skeletonFindBone(skeleton: Long, name: String): Long
    fun skeletonFindSkin(skeleton: Long, name: String): Long
    fun skeletonGetSkin(skeleton: Long): String?
    fun skeletonGetSlotAt(skeleton: Long, index: Int): String
    fun skeletonGetSlotCount(skeleton: Long): Int
    fun skeletonHasSlot(skeleton: Long, slot: String): Boolean
    fun skeletonSetAttachment(skeleton: Long, slot: String, attachment: String)
    fun skeletonSetScaleX(skeleton: Long, scale: Float)
    fun skeletonSetScaleY(skeleton: Long, scale: Float)
    /**
     * A skin is set by name or by pointer, such as a composite skin built with createCompositeSkin
     * and skinAddChild.
     */
    fun skeletonSetSkin(skeleton: Long, skinName: String)
    fun skeletonSetSkinObj(skeleton: Long, skin: Long)
    /**
     * Returns bones and slots to the skeleton's setup pose.
     */
    fun skeletonSetToSetupPose(skeleton: Long)
    fun boneGetWorldX(bone: Long): Float
    fun boneGetWorldY(bone: Long): Float
    fun boneGetScaleX(bone: Long): Float
    fun boneGetScaleY(bone: Long): Float
    fun boneSetScaleX(bone: Long, scale: Float)
    fun boneSetScaleY(bone: Long, scale: Float)

    // skins
    fun createCompositeSkin(name: String): Long
    fun skinAddChild(skin: Long, child: Long)
    fun destroyCompositeSkin(skin: Long)

    // animation state data
    fun animDataAddEvent(data: Long, animName: String, index: Int, eventName: String)
    fun animDataHasEvent(data: Long, animName: String, index: Int, eventName: String): Boolean
    /**
     * The default mix covers any pair of animations that has no mix set by animDataSetMix.
     */
    fun animDataSetDefaultMix(data: Long, mix: Float)
    fun animDataSetMix(data: Long, from: String, to: String, mix: Float)

    // animation state
    fun animStateAddAnimation(state: Long, rendererHash: Int, trackIndex: Int, name: String, loop: Boolean, delay: Float): Long
    fun animStateAddEmptyAnimation(state: Long, rendererHash: Int, trackIndex: Int, mixDuration: Float, delay: Float): Long
    fun animStateSetAnimation(state: Long, rendererHash: Int, trackIndex: Int, name: String, loop: Boolean): Long
    /**
     * Empty animations mix the track back to the setup pose over mixDuration; the plural call does
     * this on every track.
     */
    fun animStateSetEmptyAnimation(state: Long, rendererHash: Int, trackIndex: Int, mixDuration: Float): Long
    fun animStateSetEmptyAnimations(state: Long, rendererHash: Int, mixDuration: Float)
    fun animStateClearTrack(state: Long, trackIndex: Int)
    fun animStateClearTracks(state: Long)
    fun animStateDisableQueue(state: Long)
    fun animStateEnableQueue(state: Long)
    fun animStateGetAnimationDuration(state: Long, rendererHash: Int, name: String): Float
    /**
     * The track's current entry pointer, 0 when the track plays nothing.
     */
    fun animStateGetCurrent(state: Long, trackIndex: Int): Long
    fun animStateHasAnimation(state: Long, rendererHash: Int, name: String): Boolean
    fun animStateSetListener(state: Long, rendererHash: Int, listener: SpineAnimationStateListener)
    /**
     * Scales the state's playing speed: 2 plays twice as fast, and 0 stops it.
     */
    fun animStateSetTimeScale(state: Long, timeScale: Float)

    // track entry
    fun trackEntryGetAnimationName(entry: Long): String?
    fun trackEntryGetAnimationEnd(entry: Long): Float
    fun trackEntrySetAnimationEnd(entry: Long, value: Float)
    fun trackEntryGetAnimationStart(entry: Long): Float
    fun trackEntrySetAnimationStart(entry: Long, value: Float)
    fun trackEntryGetTrackRemainingTime(entry: Long): Float
    fun trackEntryGetTrackTime(entry: Long): Float
    fun trackEntrySetTrackTime(entry: Long, value: Float)
    /**
     * True once the track time has reached the animation end.
     */
    fun trackEntryIsComplete(entry: Long): Boolean
    fun trackEntrySetAlpha(entry: Long, alpha: Float)
    fun trackEntrySetAnimationLast(entry: Long, value: Float)
    fun trackEntrySetDelay(entry: Long, delay: Float)
    fun trackEntrySetListener(entry: Long, rendererHash: Int, listener: SpineAnimationStateListener?)
    fun trackEntrySetLoop(entry: Long, loop: Boolean)
    fun trackEntrySetMixDuration(entry: Long, value: Float)
    fun trackEntrySetMixTime(entry: Long, value: Float)
    fun trackEntrySetReverse(entry: Long, reverse: Boolean)
    /**
     * Makes rotations mix the short way round.
     */
    fun trackEntrySetShortestRotation(entry: Long, value: Boolean)
    fun trackEntrySetTimeScale(entry: Long, timeScale: Float)
    fun trackEntrySetTrackEnd(entry: Long, value: Float)
}
