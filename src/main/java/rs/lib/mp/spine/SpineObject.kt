/*
 * Wraps one engine-side skeleton, identified by skeletonHandle together with a hash of the
 * renderer, as a drawable that animates, renders and exposes bone, slot and color controls. Every
 * query and mutation forwards these two keys to the spine interface of Physics.engine, and
 * out-values come back through small arrays that are then wrapped in Point2 or Rect2. The
 * skeleton, state and stateData wrappers hold raw pointers that setSkeleton swaps and doDispose
 * zeroes. Frame updates advance the animation only while isPlaying, and rendering is skipped until
 * a texture with a GL id and a skeleton handle are both present.
 */
package rs.lib.mp.spine

import geometry.Color2
import geometry.Point2
import geometry.Rect2
import nativeapi.NativeApi
import j5.Physics
import kotlin.math.max
import kotlin.math.min
import rs.core.event.BooleanSignal
import rs.core.p
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.ShaderDrawable
import rs.lib.mp.pixi.TextureRegion

class SpineObject(val spineManager: RsSpineManager) : ShaderDrawable() {
    lateinit var atlasPath: String
    lateinit var skeletonPaths: List<String>
    var isLoaded: Boolean = false
    var isPlaying: Boolean = false
    /**
     * Lazy, so atlasPath and skeletonPaths must be assigned before first access, or the lateinit
     * read throws; doDispose uses it as the repository key.
     */
    val atlasSkeletonsHash: String by lazy {
        buildAtlasSkeletonsHash(atlasPath, skeletonPaths)
    }

    /**
     * Cancelled on dispose, so a pending load cannot complete into a disposed object.
     */
    var loadTask: SpineObjectLoadTask? = null
    var texture: MpTexture? = null

    // native
    var skeletonHandle: Int = -1
    /**
     * Computed once and sent with skeletonHandle on every engine call, so the engine can tell
     * which renderer's objects to use.
     */
    private val rendererHash by lazy {
        renderer.hashCode()
    }
    private val nativeApi: NativeApi = Physics.engine

    /**
     * Dispatched by update immediately before and after the engine step, so listeners can adjust
     * bones before the step or read results after it.
     */
    val onPreUpdate = BooleanSignal()
    val onPostUpdate = BooleanSignal()

    init {
        isFrameUpdateEnabled = true
        renderer = spineManager.renderer
    }

    override fun doDispose() {
        // Disposal must run on the renderer's thread; checkThread is called before any state is
        // touched.
        renderer.threadController.checkThread()
        loadTask?.cancel()

        // Cleanup only runs after a load; resetting the handle to -1 and the pointers to 0 makes
        // later render calls return early.
        if (isLoaded) {
            spineManager.spineObjectRepo.removeTask(atlasSkeletonsHash)
            skeletonHandle = -1
            skeleton.cptr = 0L
            state.cptr = 0L
            stateData.cptr = 0L
        }
        super.doDispose()
    }

    /**
     * Example: a 250 ms frame gives 0.25 s, which is clamped to 0.1 s; a 16 ms frame passes as
     * 0.016 s.
     */
    override fun doFrameUpdate() {
        super.doFrameUpdate()
        if (isPlaying) {
            // frame delta is in milliseconds, capped at 0.1 s
            update(min(renderer.clock.deltaMs * 0.001f, 0.1f))
        }
    }

    override fun doInit() {
        shader = renderer.tweens.createShader(renderer, "shaders/spine.glsl")
        // A handle already set at init time means the engine holds GL objects for this skeleton
        // under this renderer hash; they are dropped here.
        if (skeletonHandle != -1) {
            Physics.engine.getSpine().dropSkeletonGlObjects(skeletonHandle, rendererHash)
        }
    }

    override fun doRender(transform: FloatArray) {
        // Any of these three early returns skips drawing for this frame without an error.
        val texture = texture ?: return
        if (texture.glId == -1) return
        if (skeletonHandle == -1) return

        val shader = requireShader()
        shader.bind()
        // The transform goes into matrix slot 0 of the freshly bound shader before the engine
        // draws with the texture id.
        shader.setMatrixAt(0, transform, 1)

        Physics.engine.getSpine()
            .renderSkeleton(skeletonHandle, rendererHash, texture.glId)
    }

    /**
     * Each wrapper starts out keyed by the manager's renderer hash; setSkeleton swaps in new
     * wrappers, and the private setters keep outside code from replacing them.
     */
    var skeleton: SpineSkeleton = SpineSkeleton(spineManager.renderer.hashCode())
        private set
    var state: SpineAnimationState = SpineAnimationState(spineManager.renderer.hashCode())
        private set
    var stateData: SpineAnimationData = SpineAnimationData(spineManager.renderer.hashCode())
        private set

    override var alpha: Float
        get() {
            return super.alpha
        }
        set(value) {
            // Clamped to 0..1 (1.5 becomes 1, -0.2 becomes 0), then pushed to the engine so the
            // color transform picks up the new value.
            super.alpha = min(max(value, 0f), 1f)
            updateColorTransform()
        }

    override var color: Int
        get() {
            return super.color
        }
        set(value) {
            super.color = value
        }

    /**
     * Sends a fixed pair of four-value arrays with premultiplied alpha off; setSlotColorTransform
     * uses it when given null.
     */
    private fun dropSlotColorTransform(slot: String) {
        nativeApi.getSpine()
            .setSlotColorTransform(
                skeletonHandle,
                rendererHash,
                slot,
                floatArrayOf(0f, 0f, 0f, -1f),
                floatArrayOf(1f, 1f, 1f, 1f),
                false
            )
    }

    override fun updateColorTransform() {
        // Does nothing when no color transform is set. Otherwise alpha scales only the fourth
        // multiplier: with it[3] = 0.8 and alpha 0.5, the engine receives 0.4. The offsets are
        // passed unchanged.
        _colorTransform?.let {
            nativeApi.getSpine().setColorTransform(
                skeletonHandle,
                rendererHash,
                floatArrayOf(it[0], it[1], it[2], it[3] * alpha),
                floatArrayOf(it[4], it[5], it[6], it[7])
            )
        }
    }

    /**
     * Attaches the actor's skeleton into specified slot
     * @param slot - name of the slot where to attach the skeleton
     * @param bone - name of the bone where to attach the skeleton
     * @param x - translate along x
     * @param y - translate along y
     * @param dx - shear by dx along x
     * @param dy - shear by dy along y
     * @param rotation - rotation
     * @param scaleX - scale along x
     * @param scaleY - scale along y
     * @param alpha - alpha of the attachment
     * @param premultipliedAlpha - do or does not use premultiplied alpha
     * @param actor - attachment's wrapper (parent), its content must be a SpineObject on the stage
     */
    fun attachActorToSlot(
        slot: String,
        bone: String,
        x: Float,
        y: Float,
        dx: Float,
        dy: Float,
        rotation: Float,
        scaleX: Float,
        scaleY: Float,
        alpha: Float,
        premultipliedAlpha: Boolean,
        actor: Actor
    ) {
        // Throws ClassCastException if the actor's content is not a SpineObject, and require
        // throws IllegalArgumentException if it has no stage.
        val attachedSpineObject = actor.content as SpineObject
        require(attachedSpineObject.stage != null) {
            "stage is null, attachment must be added to the stage, " +
                    "otherwise animation is not going to play"
        }
        // Throws if the attached object has no texture yet, so the attachment must be loaded
        // first.
        val texture = attachedSpineObject.texture!!
        Physics.engine.getSpine().attachSkeletonToSlot(
            skeletonHandle,
            rendererHash,
            slot,
            bone,
            x,
            y,
            dx,
            dy,
            rotation,
            scaleX,
            scaleY,
            attachedSpineObject.skeletonHandle,
            texture.glId,
            alpha,
            premultipliedAlpha
        )
    }


    fun getBonePosition(name: String): Point2 {
        val outValues = floatArrayOf(0f, 0f)
        // The engine writes x and y into outValues; the point keeps the zeros if nothing is
        // written.
        nativeApi.getSpine().getBonePosition(skeletonHandle, rendererHash, name, outValues)
        return Point2(outValues)
    }

    fun getBonePosition(name: String, time: Float): Point2 {
        val outValues = floatArrayOf(0f, 0f)
        // Same as above, but the position is sampled at the given animation time.
        nativeApi.getSpine().getBonePositionForTime(skeletonHandle, rendererHash, name, time, outValues)
        return Point2(outValues)
    }

    fun getBounds(index: Int): Rect2 {
        val outValues = floatArrayOf(0f, 0f, 0f, 0f)
        nativeApi.getSpine().getBounds(
            skeletonHandle, rendererHash, index, outValues
        )
        // The four values written by the engine become the Rect2 arguments in the order they were
        // written.
        return Rect2(outValues[0], outValues[1], outValues[2], outValues[3])
    }

    fun getSlotBounds(slot: String): Rect2 {
        val outValues = floatArrayOf(0f, 0f, 0f, 0f)
        nativeApi.getSpine().getSlotBounds(
            skeletonHandle, rendererHash, slot, outValues
        )
        return Rect2(outValues[0], outValues[1], outValues[2], outValues[3])
    }

    fun getSubTextureForSlot(slot: String): TextureRegion? {
        val outValues = floatArrayOf(0f, 0f, 0f, 0f)
        // A nonzero return means the slot has an atlas region, whose four values then describe a
        // rectangle inside this object's texture.
        val hasAtlasRegion = nativeApi.getSpine().getSlotAtlasRegion(
            skeletonHandle, rendererHash, slot, outValues
        )
        if (hasAtlasRegion != 0) {
            // Returns null when there is no texture, even if a region exists.
            val texture = texture ?: return null
            return TextureRegion(
                texture, Rect2(outValues[0], outValues[1], outValues[2], outValues[3])
            )
        }
        return null
    }

    fun logInfo() {
        p("=== SpineObject info ===")
        p("   path: $atlasPath")
        p("   skel: ${skeletonPaths.joinToString(", ")}")
        p("   handle: $skeletonHandle")
        p("   hash: $atlasSkeletonsHash")
        p("    skeleton ptr: 0x${skeleton.cptr.toString(16)}")
        p("       state ptr: 0x${state.cptr.toString(16)}")
        p("   stateData ptr: 0x${stateData.cptr.toString(16)}")
        p("========================")
    }

    /**
     * Reuses attachSkeletonToSlot with an empty bone, zeroed transform, attached handle -1 and
     * texture id 0.
     */
    fun removeSkeletonFromSlot(slot: String) {
        Physics.engine.getSpine().attachSkeletonToSlot(
            skeletonHandle,
            rendererHash,
            slot,
            "",
            0f,
            0f,
            0f,
            0f,
            0f,
            0f,
            0f,
            -1,
            0,
            0f,
            true
        )
    }

    fun setAnimation(
        trackIndex: Int, name: String, loop: Boolean, queue: Boolean = false
    ): SpineTrackEntry {
        // With queue, the animation is added after the current one with delay 0; without it, the
        // track is replaced at once.
        return if (queue) state.addAnimation(trackIndex, name, loop, 0f)
        else state.setAnimation(trackIndex, name, loop)
    }

    fun setAttachment(slot: String, attachment: String) {
        skeleton.setAttachment(slot, attachment)
    }

    fun setBonePosition(name: String, pos: Point2) {
        nativeApi.getSpine().setBonePosition(
            skeletonHandle, rendererHash, name, pos.values[0], pos.values[1]
        )
    }

    fun setBoneScale(name: String, scale: Point2) {
        nativeApi.getSpine().setBoneScale(skeletonHandle, rendererHash, name, scale.values[0], scale.values[1])
    }

    fun setDefaultMix(mix: Float) {
        stateData.setDefaultMix(mix)
    }

    fun setEmptyAnimation(trackIndex: Int, queue: Boolean, mixDuration: Float) {
        // Same queue or replace choice as setAnimation; queued empty animations also get delay 0.
        if (queue) state.addEmptyAnimation(trackIndex, mixDuration, 0f)
        else state.setEmptyAnimation(trackIndex, mixDuration)
    }

    fun setMix(from: String, to: String, duration: Float) {
        stateData.setMix(from, to, duration)
    }

    fun setSkeleton(skeletonPath: String) {
        // Returns without touching the engine after disposal.
        if (isDisposed) {
            return
        }
        // The skin is read before the wrappers are replaced so it can be put back on the new
        // skeleton.
        val saveSkin = skeleton.getSkin()
        val outValues = longArrayOf(0L, 0L, 0L)

        // Example: atlasPath "a.atlas" and skeletonPath "b.skel" give "a.atlas:b.skel".
        val newPath = "$atlasPath:$skeletonPath"
        // The engine fills outValues with three pointers in this order: skeleton, animation state,
        // state data.
        Physics.engine.getSpine().setSkeleton(skeletonHandle, rendererHash, newPath, outValues)
        val newSkeleton = SpineSkeleton(rendererHash)
        newSkeleton.cptr = outValues[0]
        skeleton = newSkeleton
        val newState = SpineAnimationState(rendererHash)
        newState.cptr = outValues[1]
        state = newState
        val newStateData = SpineAnimationData(rendererHash)
        newStateData.cptr = outValues[2]
        stateData = newStateData

        // The skin is restored only after a load.
        if (isLoaded) {
            check(!isDisposed)
            skeleton.setSkin(saveSkin)
        }
    }

    /**
     * Sets alpha for specified slot
     *
     * @param slotName - slot name
     * @param slotAlpha - value from 0 to 1 for slot alpha
     */
    fun setSlotAlpha(slotName: String, slotAlpha: Float) {
        // Multipliers are fixed at white, so only the slot's alpha changes; slotAlpha is passed as
        // given.
        nativeApi.getSpine().setSlotColor4(
            skeletonHandle,
            rendererHash,
            slotName,
            floatArrayOf(1f, 1f, 1f, slotAlpha)
        )
    }

    /**
     * Sets color for specified slot
     *
     * @param slot - slot name
     * @param col - slot color
     */
    fun setSlotColor4(slot: String, col: Color2) {
        nativeApi.getSpine().setSlotColor4(skeletonHandle, rendererHash, slot, col.toRgbaArray())
    }

    /**
     * Sets arbitrary color transform for specified slot.
     *
     * @param slot - slot name
     * @param colorTransform - new color transform float values
     * array: [r0, g0, b0, a0, rOffset, gOffset, bOffset, aOffset]
     * Pass null to remove any color transform for given slot.
     * @param premultipliedAlpha true if color transform has premultiplied alpha
     */
    fun setSlotColorTransform(
        slot: String,
        colorTransform: FloatArray?,
        premultipliedAlpha: Boolean = false
    ) {
        // Null removes the slot's transform instead of setting one.
        if (colorTransform == null) {
            dropSlotColorTransform(slot)
            return
        }
        // The array is split into four multipliers and four offsets, so it must hold at least
        // eight values or indexing throws.
        nativeApi.getSpine()
            .setSlotColorTransform(
                skeletonHandle,
                rendererHash,
                slot,
                floatArrayOf(
                    colorTransform[0],
                    colorTransform[1],
                    colorTransform[2],
                    colorTransform[3]
                ),
                floatArrayOf(
                    colorTransform[4],
                    colorTransform[5],
                    colorTransform[6],
                    colorTransform[7]
                ),
                premultipliedAlpha
            )
    }

    fun update(delta: Float) {
        onPreUpdate.dispatch(this)
        // delta is in seconds; doFrameUpdate passes at most 0.1.
        Physics.engine.getSpine().update(skeletonHandle, rendererHash, delta)
        onPostUpdate.dispatch(this)
    }

    companion object {
        /**
         * Example: "atlas" with ["s1", "s2"] gives "atlas/s1,s2"; an empty list gives "atlas/".
         */
        fun buildAtlasSkeletonsHash(path: String, skeletonPaths: List<String>): String {
            return "$path/${skeletonPaths.joinToString(",")}"
        }
    }

    /**
     * The JVM name differs because the isPlaying property already generates a JVM setter called
     * setPlaying.
     */
    @JvmName("setPlayingFn") fun setPlaying(value: Boolean) { isPlaying = value }

    /** The entry playing on track 0. */
    val currentEntry: SpineTrackEntry
        get() = checkNotNull(state.getCurrent(0))
}
