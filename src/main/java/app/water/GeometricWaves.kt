/*
 * Renders an animated wave texture on the GPU by blending two consecutive frames of a 64-frame
 * image sequence. setup must run first, because it stores the renderer and creates the 256×256
 * output texture and a one-pixel fallback. setMacros then creates or rebuilds the shader, and
 * loadFrames starts asynchronous loads whose success callbacks count framesLeft down. update draws
 * a full-screen quad into the output through the given frame buffer, and it binds frame textures
 * only once every load has succeeded. activeData gives callers the output texture or the fallback,
 * and release drops the frames and resets the counters so loading can start again.
 */
package app.water

import gl.FrameBuffer
import gl.GlState
import gl.ScreenQuad
import gl.Shader
import geometry.Rect2
import rs.core.math.Vector4
import android.opengl.GLES20
import rs.lib.mp.pixi.GlRenderStage
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.TextureTask
import debug.DebugFlags
import kotlin.math.floor

class GeometricWaves {
    private lateinit var renderer: GlRenderStage
    private lateinit var fbo: FrameBuffer

    private lateinit var geoWavesShader: Shader
    private lateinit var geoWavesData: MpTexture
    private lateinit var emptyData: MpTexture
    private var shaderInitialized = false

    private val tasks = ScreenQuad()
    private val frameTextures = arrayOfNulls<TextureTask>(framesTotal)
    /**
     * Counts the frames still to load, and isLoaded becomes true only when it reaches zero.
     */
    private var framesLeft = framesTotal

    val isLoaded get() = framesLeft == 0
    /**
     * Gives consumers something valid to sample before every frame has arrived.
     */
    val activeData get() = if (isLoaded) geoWavesData else emptyData

    fun setup(renderer: GlRenderStage, fbo: FrameBuffer) {
        this.renderer = renderer
        this.fbo = fbo

        geoWavesData = MpTexture("geo wave data", renderer.textureManager, 256, 256, 4, 42, 0)

        val dummy = byteArrayOf(127, 127, -1, -1)
        emptyData = MpTexture(renderer.textureManager, 1, 1, 4, dummy, 1)
    }

    fun loadFrames(renderer: GlRenderStage, path: String) {
        framesLeft = 64
        for (i in 0 until framesTotal) {
            val s = renderer.textureManager.loadWithRenderer(path + "/anim$i.png", 34)
            s.setOnFinishCallbackFun {
                // A failed or cancelled load never decrements the counter, so a single failure
                // keeps the fallback active until release and a new loadFrames call.
                if (!s.isCancelled && s.error == null) framesLeft--
            }

            frameTextures[i] = s
        }
    }

    fun setMacros(macros: Set<String>) {
        if (shaderInitialized) {
            geoWavesShader.applyMacros(macros)
        } else {
            // The first call needs the renderer stored by setup, and later calls re-apply the
            // macros to the same shader.
            geoWavesShader = renderer.tweens.createShader(renderer, "shaders/water/geo_waves.glsl", macros)
            shaderInitialized = true
        }
    }

    fun update(params3: FloatArray, animationTime: Float, windOffset: Vector4) {
        // Example: animationTime 0.51 gives time 65.28, frames 1 and 2, and frameTime 0.28; time
        // 63.5 wraps to frames 63 and 0 with frameTime 0.5.
        val time = animationTime * 128f
        var textureId1 = floor(time).toInt() % framesTotal
        var textureId2 = (textureId1 + 1) % framesTotal
        val frameTime = time - floor(time)

        geoWavesShader.begin()
        geoWavesShader.setFloat("geo_frame_time", frameTime)
        geoWavesShader.setFloatArray("params3", params3, 1)
        geoWavesShader.setFloatArray("offset", windOffset.data, 1)

        // Before loading completes, the shader runs without frame textures bound to units 0 and 1.
        if (isLoaded) {
            val texture1 = frameTextures[textureId1]?.texture
            val texture2 = frameTextures[textureId2]?.texture
            checkNotNull(texture1)
            checkNotNull(texture2)
            texture1.bind(0)
            texture2.bind(1)
        }

        val size = geoWavesData.width

        fbo.setSize(size, geoWavesData.height)
        fbo.bind()
        fbo.attachTexture(0, geoWavesData, true)
        if (DebugFlags.enabled) {
            fbo.markDebug("GeometricWaves.update() liquid")
        }
        // Disabling blend and scissor makes the quad overwrite every texel of the output instead
        // of mixing with or clipping to earlier contents.
        GlState.disable(GLES20.GL_BLEND)
        GlState.disable(GLES20.GL_SCISSOR_TEST)
        tasks.draw(Rect2(-1f, -1f, 2f, 2f), Rect2(0f, 0f, 1f, 1f))
        fbo.unbind()

        // Level 0 was just rewritten, so any mip levels must be rebuilt before sampling.
        geoWavesData.markMipmapsDirty()
    }

    /**
     * With releaseData false, only the frame textures are dropped and the shader and both textures
     * are kept.
     */
    fun release(releaseData: Boolean) {
        if (releaseData) {
            tasks.begin()
            renderer.tweens.useShader(geoWavesShader)
            geoWavesData.release()
            emptyData.release()
        }

        for (i in 0 until framesTotal) {
            frameTextures[i]?.texture?.release()
            frameTextures[i]?.dispose()
            frameTextures[i] = null
        }
        // After this reset, isLoaded is false again and the next setMacros call creates a new
        // shader.
        framesLeft = framesTotal
        shaderInitialized = false
    }

    companion object {
        private const val framesTotal = 64
    }
}
