/*
 * Binds NativeSpine to native functions reached through JNI, which fail with UnsatisfiedLinkError
 * until their library is loaded. A manager from createSpineManager feeds the two skeleton-creating
 * calls, whose Int result is the handle that most later calls pass together with rendererHash. The
 * skeleton, bone, skin, animation state and track entry calls work on raw Long handles. Functions
 * that return nothing but take an out array can only hand their results back through that
 * caller-owned array.
 */
package rs.lib.android

import nativeapi.NativeSpine
import rs.lib.mp.spine.SpineAnimationStateListener

/**
 * Spine functions of librslibMp (JNI).
 */
object RsAndroidNativeSpine : NativeSpine {
    /**
     * Returns a Long manager that createInstanceFromCache and addSkeleton take and
     * destroySpineManager releases.
     */
    override external fun createSpineManager(name: String): Long
    override external fun destroySpineManager(manager: Long)
    /**
     * Takes paths only, with no atlas or skeleton bytes; outPtrs is handed to the native side
     * together with the paths.
     */
    override external fun createInstanceFromCache(rendererHash: Int, manager: Long, atlasPath: String, skelPaths: Array<String>, outPtrs: LongArray): Int
    /**
     * Same as createInstanceFromCache, plus atlas and skeleton bytes, either of which may be null.
     */
    override external fun addSkeleton(rendererHash: Int, manager: Long, atlasPath: String, skelPaths: Array<String>, atlasData: ByteArray?, skeletonsData: Array<ByteArray>?, outPtrs: LongArray): Int
    /**
     * Takes the Int handle that the creation calls return.
     */
    override external fun freeSkeleton(handle: Int, rendererHash: Int, isAssetsLoaded: Boolean)
    override external fun setSkeleton(handle: Int, rendererHash: Int, path: String, outPtrs: LongArray)
    override external fun update(handle: Int, rendererHash: Int, delta: Float)
    override external fun renderSkeleton(handle: Int, rendererHash: Int, glHandle: Int)
    override external fun dropSkeletonGlObjects(handle: Int, rendererHash: Int)
    /**
     * Attaches the skeleton of attachedHandle to a slot and bone of the skeleton of handle;
     * offsets, rotation, scale, alpha and the premultiplied flag are passed on as given.
     */
    override external fun attachSkeletonToSlot(handle: Int, rendererHash: Int, slot: String, bone: String, x: Float, y: Float, dx: Float, dy: Float, rotation: Float, scaleX: Float, scaleY: Float, attachedHandle: Int, glHandle: Int, alpha: Float, premultipliedAlpha: Boolean)
    /**
     * Returns nothing, so the position can only come back through out.
     */
    override external fun getBonePosition(handle: Int, rendererHash: Int, name: String, out: FloatArray)
    /**
     * Like getBonePosition, but at the given animation time.
     */
    override external fun getBonePositionForTime(handle: Int, rendererHash: Int, name: String, time: Float, out: FloatArray)
    override external fun setBonePosition(handle: Int, rendererHash: Int, name: String, x: Float, y: Float)
    override external fun setBoneScale(handle: Int, rendererHash: Int, name: String, x: Float, y: Float)
    override external fun getBounds(handle: Int, rendererHash: Int, index: Int, out: FloatArray)
    override external fun getSlotBounds(handle: Int, rendererHash: Int, slot: String, out: FloatArray)
    /**
     * Gives an Int result as well as filling out.
     */
    override external fun getSlotAtlasRegion(handle: Int, rendererHash: Int, slot: String, out: FloatArray): Int
    /**
     * mul and add are arrays that multiply and offset colour; setSlotColorTransform does the same
     * for one slot.
     */
    override external fun setColorTransform(handle: Int, rendererHash: Int, mul: FloatArray, add: FloatArray)
    override external fun setSlotColorTransform(handle: Int, rendererHash: Int, slot: String, mul: FloatArray, add: FloatArray, premultipliedAlpha: Boolean)
    override external fun setSlotColor4(handle: Int, rendererHash: Int, slot: String, rgba: FloatArray)
    /**
     * Returns a Long bone handle of the kind the boneGet and boneSet calls take.
     */
    override external fun skeletonFindBone(skeleton: Long, name: String): Long
    override external fun skeletonFindSkin(skeleton: Long, name: String): Long
    /**
     * May return null.
     */
    override external fun skeletonGetSkin(skeleton: Long): String?
    override external fun skeletonGetSlotAt(skeleton: Long, index: Int): String
    /**
     * Together with skeletonGetSlotAt, lets a caller walk the slots by index.
     */
    override external fun skeletonGetSlotCount(skeleton: Long): Int
    override external fun skeletonHasSlot(skeleton: Long, slot: String): Boolean
    override external fun skeletonSetAttachment(skeleton: Long, slot: String, attachment: String)
    override external fun skeletonSetScaleX(skeleton: Long, scale: Float)
    override external fun skeletonSetScaleY(skeleton: Long, scale: Float)
    /**
     * Selects a skin by name; skeletonSetSkinObj takes a Long skin instead, such as one from
     * skeletonFindSkin or createCompositeSkin.
     */
    override external fun skeletonSetSkin(skeleton: Long, skinName: String)
    override external fun skeletonSetSkinObj(skeleton: Long, skin: Long)
    override external fun skeletonSetToSetupPose(skeleton: Long)
    override external fun boneGetWorldX(bone: Long): Float
    override external fun boneGetWorldY(bone: Long): Float
    override external fun boneGetScaleX(bone: Long): Float
    override external fun boneGetScaleY(bone: Long): Float
    override external fun boneSetScaleX(bone: Long, scale: Float)
    override external fun boneSetScaleY(bone: Long, scale: Float)
    /**
     * Returns a skin that skinAddChild fills with other skins and destroyCompositeSkin releases.
     */
    override external fun createCompositeSkin(name: String): Long
    override external fun skinAddChild(skin: Long, child: Long)
    override external fun destroyCompositeSkin(skin: Long)
    /**
     * The animData calls work on a data handle rather than on a state or skeleton.
     */
    override external fun animDataAddEvent(data: Long, animName: String, index: Int, eventName: String)
    override external fun animDataHasEvent(data: Long, animName: String, index: Int, eventName: String): Boolean
    override external fun animDataSetDefaultMix(data: Long, mix: Float)
    override external fun animDataSetMix(data: Long, from: String, to: String, mix: Float)
    /**
     * Returns a Long, as the other add and set animation calls do; the trackEntry calls below also
     * take Long entries.
     */
    override external fun animStateAddAnimation(state: Long, rendererHash: Int, trackIndex: Int, name: String, loop: Boolean, delay: Float): Long
    override external fun animStateAddEmptyAnimation(state: Long, rendererHash: Int, trackIndex: Int, mixDuration: Float, delay: Float): Long
    override external fun animStateSetAnimation(state: Long, rendererHash: Int, trackIndex: Int, name: String, loop: Boolean): Long
    override external fun animStateSetEmptyAnimation(state: Long, rendererHash: Int, trackIndex: Int, mixDuration: Float): Long
    /**
     * Takes no track index, unlike animStateSetEmptyAnimation.
     */
    override external fun animStateSetEmptyAnimations(state: Long, rendererHash: Int, mixDuration: Float)
    override external fun animStateClearTrack(state: Long, trackIndex: Int)
    override external fun animStateClearTracks(state: Long)
    /**
     * Paired with animStateEnableQueue.
     */
    override external fun animStateDisableQueue(state: Long)
    override external fun animStateEnableQueue(state: Long)
    override external fun animStateGetAnimationDuration(state: Long, rendererHash: Int, name: String): Float
    override external fun animStateGetCurrent(state: Long, trackIndex: Int): Long
    override external fun animStateHasAnimation(state: Long, rendererHash: Int, name: String): Boolean
    /**
     * Hands a Kotlin listener object to the native side.
     */
    override external fun animStateSetListener(state: Long, rendererHash: Int, listener: SpineAnimationStateListener)
    override external fun animStateSetTimeScale(state: Long, timeScale: Float)
    /**
     * May return null.
     */
    override external fun trackEntryGetAnimationName(entry: Long): String?
    override external fun trackEntryGetAnimationEnd(entry: Long): Float
    override external fun trackEntrySetAnimationEnd(entry: Long, value: Float)
    override external fun trackEntryGetAnimationStart(entry: Long): Float
    override external fun trackEntrySetAnimationStart(entry: Long, value: Float)
    override external fun trackEntryGetTrackRemainingTime(entry: Long): Float
    override external fun trackEntryGetTrackTime(entry: Long): Float
    override external fun trackEntrySetTrackTime(entry: Long, value: Float)
    override external fun trackEntryIsComplete(entry: Long): Boolean
    override external fun trackEntrySetAlpha(entry: Long, alpha: Float)
    override external fun trackEntrySetAnimationLast(entry: Long, value: Float)
    override external fun trackEntrySetDelay(entry: Long, delay: Float)
    /**
     * A null listener may be passed.
     */
    override external fun trackEntrySetListener(entry: Long, rendererHash: Int, listener: SpineAnimationStateListener?)
    override external fun trackEntrySetLoop(entry: Long, loop: Boolean)
    override external fun trackEntrySetMixDuration(entry: Long, value: Float)
    override external fun trackEntrySetMixTime(entry: Long, value: Float)
    override external fun trackEntrySetReverse(entry: Long, reverse: Boolean)
    override external fun trackEntrySetShortestRotation(entry: Long, value: Boolean)
    override external fun trackEntrySetTimeScale(entry: Long, timeScale: Float)
    /**
     * The last of the trackEntry setters, each of which takes the entry handle and one value.
     */
    override external fun trackEntrySetTrackEnd(entry: Long, value: Float)
}
