/*
 * Wraps one OpenGL ES 2D texture together with its size, pixel formats, filter flags and a
 * reference count that starts at one in the base constructor. Pixels arrive either as a byte array
 * given to a constructor or through the bitmap setter. create() turns them into a GL object once
 * the renderer reports its assets loaded, then registers the texture with its MpTextureManager and
 * adds its estimated size to the manager's memoryUsage. After that, bind() selects the texture for
 * drawing, and resize() and drawSubBitmap() change its storage. The last release() deletes the GL
 * object and unregisters the texture.
 */
package rs.lib.mp.pixi

import android.opengl.GLES20
import android.opengl.GLES30
import graphics.RsBitmap
import gl.Gl
import java.nio.ByteBuffer
import logging.Log
import app.thread.Clock
import debug.DebugFlags
import rs.core.event.EventSignal
import rs.core.p
import rs.core.severe

/**
 * Reference-counted GL texture, disposed when the last user releases it.
 */
open class MpTexture {
    /**
     * Owner that keeps the registered list and the memoryUsage total; this texture adds its
     * gpuMemory to that total and later removes it.
     */
    val textureManager: MpTextureManager
    /**
     * Dispatched at the end of each non-null bitmap assignment, after the pixels are stored and,
     * if a GL texture exists, uploaded.
     */
    val changeSignal = EventSignal()

    /** What is known of the picture besides its pixels (its wallpaper colours). */
    val extra = MpTextureExtra()
    val subRegions: TextureSubRegions = TextureSubRegions()

    /**
     * Stays 1 until the bitmap setter shrinks an oversized bitmap; it then holds the ratio used.
     */
    var scaleFactor: Float = 1f
        private set

    /**
     * Width and height stay -1 until a constructor, the bitmap setter or resize() gives a size;
     * createGlTexture2 may raise height to minHeight.
     */
    var width = -1
        private set
    var height = -1
        private set

    /**
     * GL texture name, -1 when none exists; invalidateTextures() resets it to -1 so that the next
     * create() makes a new one.
     */
    var glId = -1

    /**
     * Before create() this holds the sized format chosen by a constructor or the bitmap setter;
     * createGlTexture2 copies it to internalFormat and replaces it with the matching base format,
     * which is then passed as the upload format.
     */
    private var format = 0
    private var internalFormat = 0
    /**
     * GL data type used for uploads; the float data types switch it to Gl.floatType() in the first
     * constructor.
     */
    private var type = Gl.defaultType()

    /**
     * Height of the bitmap rows to upload, -1 when no bitmap was set
     */
    private var sourceHeight = -1

    var pixelData: ByteArray? = null
        private set
    /**
     * Channels per pixel; computeMemorySize uses it as the byte count per pixel before float
     * formats scale it.
     */
    private var components = 0
    var scale = 1f
    var textureUnit = -1

    private var target = GLES20.GL_TEXTURE_2D
    /**
     * Bit set read by applyFilters2, bind, computeMemorySize and the power-of-two check: 1 selects
     * nearest filtering, 2 selects LINEAR_MIPMAP_NEAREST when mipmaps are on, 8 turns mipmaps on,
     * 0x10 turns on anisotropy and 0x20 turns on repeat wrapping.
     */
    val flags: Int
    var mipLevel: Int = 0
    var isDisposed = false
        private set
    /**
     * Set by the bitmap setter; dispose() drops the pixel copies only when it is true.
     */
    var isDataReady = false
        protected set

    var bitmap: RsBitmap? = null
        set(value) {
            // Assigning null only clears the field, which is how disposeOnGlThread drops the
            // bitmap.
            field = value
            if (value == null) return
            // A bitmap larger than the GL limit is shrunk in place and keeps its aspect ratio:
            // with a limit of 4096, an 8192x2048 bitmap gives s = 0.5 and becomes 4096x1024, and
            // min() keeps float rounding from going above the limit.
            val maxSize = GlLimits.maxTextureSize()
            val size = Math.max(value.width, value.height)
            if (size > maxSize) {
                val s = maxSize.toFloat() / size
                scaleFactor = s
                value.resize(Math.min((value.width * s).toInt(), maxSize), Math.min((value.height * s).toInt(), maxSize), 1)
            }

            isDataReady = true
            width = value.width
            height = value.height
            sourceHeight = height

            // One-byte pixels upload as luminance and four-byte pixels as RGBA; any other size
            // keeps the previous format and component count.
            when (value.bytesPerPixel) {
                1 -> {
                    format = GLES20.GL_LUMINANCE
                    components = 1
                }
                4 -> {
                    format = GLES20.GL_RGBA
                    components = 4
                }
            }

            pixelData = value.pixels
            isBitmapLoaded = true

            // A minHeight below the bitmap height would clip rows, so minHeight is raised to the
            // bitmap height and the case is logged as an error.
            val minHeight = this.minHeight
            if (minHeight != -1 && minHeight < sourceHeight) {
                this.minHeight = sourceHeight
                Log.putInt("height", height)
                Log.putInt("minHeight", this.minHeight)
                Log.error(IllegalStateException("minHeight < height"))
            }

            // Registration happens once per texture, whether it comes through this setter or
            // through createGlTexture2.
            if (!isRegistered) {
                textureManager.register(this)
                isRegistered = true
            }

            // When GL storage already exists, the new pixels overwrite it from the top-left corner
            // without reallocating, so the bitmap has to fit within the existing size; without a
            // GL id the pixels wait for create().
            if (hasGlId()) {
                GLES20.glBindTexture(target, glId)
                val bytes = value.pixels
                GLES20.glTexSubImage2D(target, 0, 0, 0, width, sourceHeight, format, type, if (bytes != null) ByteBuffer.wrap(bytes) else null)
            }

            changeSignal.dispatch()
        }
    protected var isBitmapLoaded = false
        private set
    /**
     * Loader whose task invalidateTextures() reruns to reload the pixels after GL ids are reset;
     * dispose clears it.
     */
    var loadTask: TextureTask.Loader? = null
    /**
     * -1 means no minimum; otherwise createGlTexture2 allocates at least this many rows and
     * uploads the source rows at the top.
     */
    var minHeight = -1
        protected set
    /**
     * GPU memory accounted for this texture in the texture manager
     */
    private var gpuMemory = 0
    var name: String? = null
    private var isRegistered = false
    var isFrozen = false

    /** Whether the rows are stored bottom-up as GL reads them (render targets), so uv need no flip. */
    var isFlippedY = false
    var unpackAlignment = 1
    /**
     * Reference count: it is 1 after the base constructor and changes only through retain and
     * release.
     */
    private var userCounter = 0
    /**
     * Set by markMipmapsDirty; while it is set and flag 8 is on, bind regenerates the mip chain
     * and then clears it.
     */
    private var mipmapDirty = false

    /**
     * Allocates an empty texture of the given size: dataType 1 picks half-float formats, 2 picks
     * full float and any other value picks 8-bit. For example, components 2 with dataType 1 gives
     * GL_RG16F, which is later uploaded as GL_RG. Any other component count throws.
     */
    constructor(name: String, textureManager: MpTextureManager, width: Int, height: Int, components: Int, flags: Int, dataType: Int) : this(textureManager, flags) {
        this.name = name
        target = GLES20.GL_TEXTURE_2D
        this.width = width
        this.height = height
        this.components = components
        format = when (components) {
            1 -> when (dataType) {
                1 -> GLES30.GL_R16F
                2 -> GLES30.GL_R32F
                else -> GLES30.GL_R8
            }
            2 -> when (dataType) {
                1 -> GLES30.GL_RG16F
                2 -> GLES30.GL_RG32F
                else -> GLES30.GL_RG8
            }
            3 -> when (dataType) {
                1 -> GLES30.GL_RGB16F
                2 -> GLES30.GL_RGB32F
                else -> GLES20.GL_RGB
            }
            4 -> when (dataType) {
                1 -> GLES30.GL_RGBA16F
                2 -> GLES30.GL_RGBA32F
                else -> GLES20.GL_RGBA
            }
            else -> {
                throw IllegalArgumentException("Wrong components number = $components")
            }
        }

        type = when (dataType) {
            1 -> Gl.floatType()
            2 -> Gl.floatType()
            else -> Gl.defaultType()
        }

        // create() returns false if the renderer has no loaded assets, and the texture then has no
        // GL id until create() or resize() succeeds.
        create()
    }

    /**
     * Wraps ready pixel bytes: they are kept in pixelData and passed to glTexImage2D by create(),
     * always with the 8-bit data type.
     */
    constructor(textureManager: MpTextureManager, width: Int, height: Int, components: Int, mpData: ByteArray, flags: Int) : this(textureManager, flags) {
        target = GLES20.GL_TEXTURE_2D
        this.width = width
        this.height = height
        this.components = components
        type = Gl.defaultType()
        this.pixelData = mpData
        format = when (components) {
            1 -> GLES30.GL_R8
            2 -> GLES30.GL_RG8
            3 -> GLES20.GL_RGB
            4 -> GLES20.GL_RGBA
            else -> {
                throw IllegalArgumentException("Wrong components number = $components")
            }
        }

        this.create()
    }

    /**
     * Base constructor, run first by the others; its retain() makes the creator the first user, so
     * a single release() with no other retain() disposes the texture.
     */
    constructor(textureManager: MpTextureManager, flags: Int) {
        this.textureManager = textureManager
        this.flags = flags
        retain()
    }

    /**
     * Runs only once: it frees the CPU pixel copies, deletes the GL texture if there is one, calls
     * the subclass hook and then removes the texture from the manager.
     */
    private fun dispose() {
        if (isDisposed) return
        if (isDataReady) disposeOnGlThread()
        // If the context is not loaded, deleteGlTexture leaves glId set, and unregister then
        // queues the deletion for a later frame start.
        if (glId != -1) deleteGlTexture()
        onDispose()
        loadTask = null
        isDisposed = true
        textureManager.unregister(this)
    }

    /**
     * Maps the sized formats chosen by the constructors to the base format that glTexImage2D and
     * glTexSubImage2D take as their format argument; base formats such as GL_RGBA pass through
     * unchanged.
     */
    private fun toSizedFormat(unsized: Int): Int {
        return when (unsized) {
            GLES30.GL_RG8 -> GLES30.GL_RG
            GLES30.GL_R8 -> GLES30.GL_RED
            GLES30.GL_R16F -> GLES30.GL_RED
            GLES30.GL_R32F -> GLES30.GL_RED
            GLES30.GL_RG16F -> GLES30.GL_RG
            GLES30.GL_RG32F -> GLES30.GL_RG
            GLES30.GL_RGB16F -> GLES20.GL_RGB
            GLES30.GL_RGB32F -> GLES20.GL_RGB
            GLES30.GL_RGBA16F -> GLES20.GL_RGBA
            GLES30.GL_RGBA32F -> GLES20.GL_RGBA
            else -> unsized
        }
    }

    /**
     * Dropping the last reference disposes within this call; releasing more times than retained
     * throws.
     */
    fun release() {
        if (userCounter <= 0) {
            throw IllegalStateException("userCounter <= 0, $this")
        }
        userCounter--
        if (userCounter == 0) {
            dispose()
        }
    }

    /**
     * pixelData is cleared right away, while the bitmap reference is cleared later on the
     * renderer's thread controller.
     */
    fun disposeOnGlThread() {
        pixelData = null

        textureManager.renderer.threadController.post { bitmap = null }
    }

    /**
     * The GL delete happens only while the renderer reports its assets loaded, but the memory
     * accounting is removed in every case; gpuMemory is zeroed so that a second call subtracts
     * nothing.
     */
    fun deleteGlTexture() {
        if (glId != -1 && textureManager.renderer.isAssetsLoaded()) {
            val handle = intArrayOf(glId)
            GLES20.glDeleteTextures(1, handle, 0)
            glId = -1
        }

        textureManager.memoryUsage -= gpuMemory
        gpuMemory = 0

        if (TextureDebug.enabled)
            p("Unregister texture, ${width}x${height}, gpumem=0, name=" + this.name + ", renderer.name=" + textureManager.renderer.name)
    }

    /**
     * Each retain needs a matching release before the texture can be disposed.
     */
    fun retain() {
        if (userCounter < 0) {
            throw IllegalStateException("userCounter < 0, $this")
        }
        userCounter++
    }

    /**
     * Used for content drawn after creation; the mip chain is rebuilt at the next bind instead of
     * now.
     */
    fun markMipmapsDirty() {
        mipmapDirty = true
    }

    fun setSize(width: Int, height: Int) = resize(width, height)

    /**
     * Without a GL id this only stores the size and tries to create the texture. Otherwise the
     * same size or a non-2D target does nothing, and a new size reallocates level 0 with no data,
     * so existing pixels are lost and the memory accounting is recomputed.
     */
    fun resize(width: Int, height: Int) {
        if (!hasGlId()) {
            this.width = width
            this.height = height
            create()
            return
        }

        if (this.width == width && this.height == height) {
            return
        }

        if (target != GLES20.GL_TEXTURE_2D) {
            return
        }

        textureManager.memoryUsage -= gpuMemory
        gpuMemory = 0

        this.width = width
        this.height = height

        // An oversized request is logged and each side is clamped to the limit separately, so
        // 8192x100 with a limit of 4096 becomes 4096x100.
        if (Math.max(width, height) > GlLimits.maxTextureSize()) {
            severe("Texture.resize() texture $name size greater than maximum size (${width}x${height})")
            this.width = Math.min(this.width, GlLimits.maxTextureSize())
            this.height = Math.min(this.height, GlLimits.maxTextureSize())
        }

        GLES20.glBindTexture(target, glId)

        // Storage is reallocated empty, using the internal and upload formats fixed at creation.
        GLES20.glTexImage2D(
                target,
                0,
                internalFormat,
                this.width,
                this.height,
                0,
                format,
                type,
                null)

        if (DebugFlags.isDebug) {
            Gl.trace("Texture.resize()")
        }

        gpuMemory = computeMemorySize()
        textureManager.memoryUsage += gpuMemory
    }

    fun hasGlId(): Boolean = glId >= 0

    override fun toString(): String {
        return name ?: super.toString()
    }

    /**
     * Sets filtering and wrapping on the currently bound texture, so callers bind first. With flag
     * 8 it also builds the mip chain from level 0 right away, which needs level 0 to be uploaded
     * already.
     */
    protected fun applyFilters2() {
        // flag 8: mipmaps
        if ((flags and 8) != 0) {
            // Flag 2 is checked before flag 1, so with both set the texture gets linear filtering
            // with nearest mip selection.
            if ((flags and 2) != 0) {
                GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
                GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_NEAREST)
            } else if ((flags and 1) != 0) {
                GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST)
                GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST_MIPMAP_NEAREST)
            } else {
                GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
                GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR)
            }

            GLES20.glHint(GLES20.GL_GENERATE_MIPMAP_HINT, GLES20.GL_NICEST)

            GLES20.glGenerateMipmap(target)

            mipmapDirty = false

            // flag 0x10: anisotropic filtering
            if ((flags and 0x10) != 0) {
                if (GlLimits.maxAnisotropy() > 0) {
                    // 34046: TEXTURE_MAX_ANISOTROPY_EXT
                    GLES20.glTexParameterf(target, 34046, GlLimits.maxAnisotropy().toFloat())
                }
            }
        } else {
            // Without mipmaps, flag 1 picks nearest filtering and anything else picks linear.
            if ((flags and 1) != 0) {
                GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST)
                GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST)
            } else {
                GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
                GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
            }
        }

        // flag 0x20: repeat wrapping
        if ((flags and 0x20) != 0) {
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT)
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT)
        } else {
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        }

        if (DebugFlags.isDebug) Gl.trace("applyFilters() \"$name\" ${width}x$height")
    }

    /**
     * unit is an index counted from GL_TEXTURE0, so 2 activates GL_TEXTURE2, and that unit stays
     * active for the caller.
     */
    fun bind(unit: Int) {
        GLES20.glActiveTexture(unit + GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(target, glId)
        if (mipmapDirty && (flags and 8) != 0) {
            GLES20.glGenerateMipmap(target)
            mipmapDirty = false
        }
    }

    /**
     * Only logs when glId does not name a live texture in the current context; it changes no
     * state.
     */
    fun check() {
        if (!GLES20.glIsTexture(glId)) {
            severe("Texture.check() glIsTexture() failed ($name)")
        }
    }

    /**
     * Computes approximate memory occupied by the texture including mipmaps if any
     */
    fun computeMemorySize(): Int {
        // Bytes per pixel start as the component count; 16-bit float formats double it, 32-bit
        // float formats quadruple it, and RGB565 counts as 2 bytes.
        var size = components
        if (internalFormat == GLES30.GL_R16F
                || internalFormat == GLES30.GL_RG16F
                || internalFormat == GLES30.GL_RGB16F
                || internalFormat == GLES30.GL_RGBA16F) {
            size *= 2
        } else if (internalFormat == GLES30.GL_R32F
                || internalFormat == GLES30.GL_RG32F
                || internalFormat == GLES30.GL_RGB32F
                || internalFormat == GLES30.GL_RGBA32F) {
            size *= 4
        } else if (internalFormat == GLES20.GL_RGB565) {
            size = 2
        }
        var w = width
        var h = height
        var memSize = w * h * size
        // With mipmaps, each level halves both sides using integer division. For 4x2 RGBA at 4
        // bytes per pixel, level 0 is 32 bytes, the 2x1 level adds 8 and the 1x0 step adds 0, for
        // a total of 40.
        if ((flags and 8) != 0) {
            while (w > 1 || h > 1) {
                w /= 2
                h /= 2
                memSize += w * h * size
            }
        }
        return memSize
    }

    /**
     * Subclasses may override this to supply other data; the base version uploads pixelData, which
     * may be null for an empty texture.
     */
    open fun create(): Boolean {
        return createGlTexture2(pixelData)
    }

    /**
     * Returns true at once if a GL id exists and false when the renderer has no loaded assets;
     * otherwise it makes the texture on the current GL thread. Size warnings are only logged, not
     * enforced.
     */
    protected fun createGlTexture2(data: ByteArray?): Boolean {
        if (hasGlId()) return true

        if (!textureManager.renderer.isAssetsLoaded()) {
            severe("MpTexture.createGlTexture() - gl context not bound")
            return false
        }

        if (DebugFlags.isDebug) {
            textureManager.renderer.checkGlThread("createGlTexture()")
            Gl.trace("MpTexture.createGlTexture() \"$name\" ${width}x$height")
        }

        // The power-of-two warning is skipped only when flag 2 is set and none of flags 1, 4, 8 or
        // 0x20 is: flags 2 skips the check, while flags 0x0a still runs it.
        if ((flags and 2) == 0 || (flags and 0x2d) != 0) {
            // power of two check
            val s = width.toUInt()
            val t = height.toUInt()
            if (s == 0u || (s and (s - 1u)) != 0u || t == 0u || (t and (t - 1u)) != 0u) {
                p("MpTexture.createGlTexture() texture \"$name\" size is non power of two (${width}x$height)")
            }
        }

        if (Math.max(width, height) > GlLimits.maxTextureSize()) {
            severe("MpTexture.createGlTexture() texture $name is larger than maximum (${width}x$height)")
        }

        // Must run before the upload: the format chosen earlier becomes internalFormat, and format
        // becomes its base form.
        internalFormat = format
        format = toSizedFormat(internalFormat)

        val h = intArrayOf(0)

        GLES20.glGenTextures(1, h, 0)

        glId = h[0]

        GLES20.glBindTexture(target, glId)

        // Rows are read tightly packed, so rows whose byte length is not a multiple of 4, such as
        // 3-pixel luminance rows, upload correctly.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1)

        val minHeight = this.minHeight
        // Without minHeight the data fills the texture directly. With it, the height grows to
        // minHeight, the storage is allocated empty and sourceHeight rows are written at the top,
        // so a 300-row bitmap with minHeight 512 gives 512 rows with the first 300 filled.
        if (minHeight == -1) {
            GLES20.glTexImage2D(target, 0, internalFormat, width, height, 0, format, type, if (data != null) ByteBuffer.wrap(data) else null)
            if (DebugFlags.isDebug) Gl.trace("createGlTexture() \"$name\" ${width}x$height")
        } else {
            height = Math.max(height, minHeight)
            this.minHeight = Math.max(this.minHeight, sourceHeight)

            GLES20.glTexImage2D(target, 0, internalFormat, width, height, 0, format, type, null)

            if (sourceHeight != -1) {
                GLES20.glTexSubImage2D(target, 0, 0, 0, width, sourceHeight, format, type, if (data != null) ByteBuffer.wrap(data) else null)
            }

            if (DebugFlags.isDebug) Gl.trace("createGlTexture() \"$name\" ${width}x$height")
        }

        // Runs after level 0 has data, because mipmap generation reads it.
        applyFilters2()

        if (!isRegistered) {
            textureManager.register(this)
            isRegistered = true
        }

        // Any amount still accounted for this texture is replaced by the computed size
        // (invalidateTextures has already cleared the manager's total).
        gpuMemory = computeMemorySize()
        textureManager.memoryUsage += gpuMemory

        return true
    }

    /**
     * Disposes regardless of the reference count and logs the call as severe; the manager's
     * disposeAll uses it.
     */
    fun disposeUnsafe() {
        severe("MpTexture.disposeUnsafe(), $this")
        dispose()
    }

    protected open fun onDispose() {
    }

    /**
     * Uploads the bitmap into the texture at the vertical offset `y`
     */
    fun drawSubBitmap(subBitmap: RsBitmap, y: Int) {
        // Writes the strip at x 0 and row y as RGBA with the 8-bit type, whatever the texture's
        // own format. Size problems are logged but the upload still runs, and bind(0) leaves
        // texture unit 0 active.
        val w = subBitmap.width
        val h = subBitmap.height
        // power of two check
        val widthNpT = w.toUInt()
        val heightNpT = h.toUInt()
        if (widthNpT == 0u || (widthNpT and (widthNpT - 1u)) != 0u || heightNpT == 0u || (heightNpT and (heightNpT - 1u)) != 0u) {
            severe("MpTexture.drawGlSubTexture() bitmap size is non power of two (${w}x$h), parent.name=$name")
        }

        if (Math.max(w, h) > GlLimits.maxTextureSize()) {
            severe("MpTexture.drawGlSubTexture() texture is larger than maximum (${w}x$h), parent.name=$name")
        }

        if (DebugFlags.isDebug) {
            textureManager.renderer.checkGlThread("drawGlSubTexture()")
            Gl.trace("MpTexture.drawGlSubTexture() parent.name=\"$name\" ${w}x$h")
        }

        bind(0)

        val type = Gl.defaultType()

        val bytes = subBitmap.pixels
        GLES20.glTexSubImage2D(target, 0, 0, y, w, h, GLES20.GL_RGBA, type, if (bytes != null) ByteBuffer.wrap(bytes) else null)

        if (DebugFlags.isDebug) {
            Gl.trace("drawGlSubTexture() parent.name=$name ${w}x$h")
        }
    }

    companion object
}
