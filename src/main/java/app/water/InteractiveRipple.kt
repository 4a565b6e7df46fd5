/*
 * Simulates water ripples on the GPU with a ping-pong pair of two-channel state textures and a
 * four-channel normals texture. init must run first, because it builds the RAIN or TOUCH shader
 * variants and the textures. Each update runs the liquid shader to step from data[current] into
 * data[next], choosing the pair by frameCount parity, then runs the normals shader over data[next]
 * into data[2], which normalsData exposes. In TOUCH mode, callers register touches with addTouch
 * and feed screen positions through updateTouch, which projects them onto the water plane. update
 * then takes up to two moved touches per step through nextTouch's round-robin cursor.
 */
package app.water

import gl.FrameBuffer
import gl.ScreenQuad
import gl.Shader
import geometry.Point2
import geometry.Rect2
import geometry.Vector3
import rs.core.math.Vector4
import math.MathUtils
import rs.lib.mp.pixi.GlRenderStage
import rs.lib.mp.pixi.MpTexture
import debug.DebugFlags
import kotlin.math.min
import kotlin.math.sqrt

class InteractiveRipple {
    private val pool = ScreenQuad()

    private lateinit var fbo: FrameBuffer
    private lateinit var renderer: GlRenderStage
    private lateinit var shaders: Array<Shader>
    private lateinit var data: Array<MpTexture>

    private var frameCount = 0
    /**
     * When true, points that project outside 0..1 are rejected, and this flag also sets the
     * texture options chosen in init.
     */
    private var bounded = false
    /**
     * Position, in the map's iteration order, of the touch most recently handed out by nextTouch;
     * it is -1 after a call that finds no moved touch.
     */
    private var cursor = 0
    private var nextId = 0

    private lateinit var type: RippleType

    /** Fourth component of the liquid shader's params0 */
    var bias = -100f

    /** Scale from the water projection to ripple UV */
    var scale = 1f

    /** Multiplier for the simulation time step */
    var strength = 1f

    /** Decay factor passed to the liquid shader */
    var decay = 0.98f

    /** Offset of the ripple area in UV space */
    var center = Point2(0f)

    private var textureSize = 256

    enum class RippleType {
        RAIN, TOUCH
    }

    /**
     * Each value holds the latest position in xy and the position last sent to the shader in zw;
     * Vector4(-100f) marks a touch with no position yet.
     */
    private val touches = mutableMapOf<Int, Vector4>()

    val normalsData get() = data[2]

    /**
     * Maps a screen point in 0..1 to ripple UV by casting a ray from a camera at height
     * cameraPos().x and intersecting it with the plane y = 0. For example, p = (1, 0) gives uv =
     * (1, -1) before x is scaled by half of screenSize().z.
     */
    private fun projectToWater(water: SitTask, p: Point2): Point2 {
        val uv = p * 2f - 1f
        uv.x *= water.screenSize().z * 0.5f

        // project from screen to world UV coordinates
        val ray = Vector3(uv.x, -uv.y, water.waterOrigin().x)
        val rayUV = Point2(ray.y, ray.z) / water.waterScale()
        ray.y = rayUV.x
        ray.z = rayUV.y
        val origin = Vector3(0f, water.cameraPos().x, -3f)
        ray.normalize()
        val fraction = origin.y / ray.y
        if (fraction > 0f) return Point2(-100f) // ray points away from water plane
        val world = Point2(origin.x, origin.z) - Point2(ray.x, ray.z) * fraction
        // The world hit point is flipped and scaled, then shifted by center, so that it lands in
        // the simulation's UV square.
        val position = world * -scale
        position.x -= center.x - 1f
        position.y += center.y
        if (bounded) {
            if (position.x < 0f || position.x > 1f || position.y < 0f || position.y > 1f) return Point2(-100f)
            return position
        } else {
            position.x = MathUtils.clamp(position.x, 1f)
            position.y = MathUtils.clamp(position.y, 1f)
            return position
        }
    }

    fun bindBuffers() {
        pool.begin()
        renderer.tweens.useShader(shaders[0])
        renderer.tweens.useShader(shaders[1])
        renderer.tweens.useShader(shaders[2])
        data[0].release()
        data[1].release()
        data[2].release()
    }

    /**
     * Builds the same ray that projectToWater makes for a screen point with p.y = 1 and returns
     * its ripple-UV depth as y, with x fixed at 0.5.
     */
    fun projectCenter(water: SitTask): Point2 {
        val c = Vector3(0f, -1f, water.waterOrigin().x)
        val cUV = Point2(c.y, c.z) / water.waterScale()
        c.y = cUV.x
        c.z = cUV.y
        val origin = Vector3(0f, water.cameraPos().x, -3f)
        c.normalize()
        val fraction = origin.y / c.y
        return Point2(0.5f, (origin.z - c.z * fraction) * scale + 1f)
    }

    /**
     * Picks the next touch whose xy differs from zw, scanning from the advanced cursor to the end
     * and then wrapping to the start. Example: with three touches and cursor 0, indices 1 and 2
     * are tried before 0. touches must not be empty, as update checks, because the cursor is taken
     * modulo its size. If no touch has moved, the -100 sentinel is returned.
     */
    fun nextTouch(): Vector4 {
        var value = Vector4(-100f)
        cursor = (cursor + 1) % touches.size
        var index = -1
        var i = 0
        for (entry in touches) {
            if (i >= cursor && entry.value.xy != entry.value.zw) {
                value = entry.value
                index = i
                break
            }
            ++i
        }
        if (index == -1) {
            i = 0
            for (entry in touches) {
                if (i < cursor && entry.value.xy != entry.value.zw) {
                    value = entry.value
                    index = i
                    break
                }
                ++i
            }
        }
        // The copy keeps the previous zw for the shader before the stored entry is marked as
        // consumed; when nothing matched, only the local sentinel is changed.
        val previous = value.copy()
        cursor = index
        value.zw = value.xy // touches with zw == xy are skipped until they move again
        return previous
    }

    fun init(renderer: GlRenderStage, fbo: FrameBuffer, textureSize: Int, bounded: Boolean, type: RippleType) {
        this.renderer = renderer
        this.fbo = fbo
        this.textureSize = textureSize
        this.bounded = bounded
        this.type = type
        val macros = setOf(if (type == RippleType.TOUCH) "TOUCH" else "RAIN")
        // All three shaders are compiled with the same single variant macro.
        shaders = arrayOf(
            renderer.tweens.createShader(renderer, "shaders/water/interactive_spring.glsl", macros),
            renderer.tweens.createShader(renderer, "shaders/water/interactive_liquid.glsl", macros),
            renderer.tweens.createShader(renderer, "shaders/water/interactive_normals.glsl", macros)
        )
        val wrap = if (bounded) 0 else 32
        val options = wrap or 2
        // The two state textures share the same options, so either one can serve as source or
        // target of a step.
        data = arrayOf(
            MpTexture("ripple1", renderer.textureManager, textureSize, textureSize, 2, options, 1),
            MpTexture("ripple2", renderer.textureManager, textureSize, textureSize, 2, options, 1),
            MpTexture(
                "ripple3", renderer.textureManager, textureSize, textureSize, 4, wrap or 0x10, 0
            )
        )
    }

    fun updateTouch(water: SitTask, p: Point2, id: Int) {
        // Unknown or negative ids are ignored, and so is any call made while the water is not
        // ready.
        if (!touches.containsKey(id) || id < 0 || !water.isReady) return
        val position = projectToWater(water, p)
        val value = touches[id] as Vector4
        if (value == Vector4(-100f)) {
            value.xy = (position)
            value.zw = (position)
            // keep zw apart from xy so nextTouch() picks this touch up
            value.w += 2f / textureSize
            return
        }
        value.xy = (position)
    }

    /**
     * Ids only increase and are never reused after removeTouch. A new touch starts at the sentinel
     * with xy equal to zw, so nextTouch skips it until updateTouch gives it a position.
     */
    fun addTouch(): Int {
        val newTouch = Pair(nextId, Vector4(-100f))
        touches[newTouch.first] = newTouch.second
        ++nextId
        return newTouch.first
    }

    fun removeTouch(id: Int) {
        touches.remove(id)
    }

    fun update(
        delta: Float, time: Float, force: Boolean
    ) {
        // Without force, only the first call steps the simulation, and it runs as the
        // initialisation pass.
        if (!force && frameCount > 0) return
        // frameCount 0 reads data[0] and writes data[1]; frameCount 1 reads data[1] and writes
        // data[0].
        val current = frameCount % 2
        var next = (frameCount+ 1) % 2
        // Example: delta 0.01 with strength 1 gives dt 0.8, while delta 0.016 gives 1.28, which is
        // capped to 1.
        val dt = min(80f * delta * strength, 1f)

        fbo.setSize(textureSize, textureSize)

        // compute next liquid data
        shaders[1].begin()
        shaders[1].setFloatArray("params0", floatArrayOf(textureSize.toFloat(), textureSize.toFloat(), time, bias), 1)
        if (type == RippleType.TOUCH) {
            if (touches.isNotEmpty()) {
                // Scaling by textureSize turns UV into texels; 0.5 becomes 128 on a 256-texel
                // texture.
                val touch0 = nextTouch() * Vector4(textureSize.toFloat())

                val touch1 = nextTouch() * Vector4(textureSize.toFloat())

                shaders[1].setFloatArray("touch0", touch0.data, 1)
                shaders[1].setFloatArray("touch1", touch1.data, 1)
            } else {
                // disable touches
                val value = Vector4(-100f)
                shaders[1].setFloatArray("touch0", value.data, 1)
                shaders[1].setFloatArray("touch1", value.data, 1)
            }
        }
        shaders[1].setFloatArray("dt", floatArrayOf(dt, sqrt(dt), decay, 0f), 1)
        // is_init is 1 only on the very first step, which runs before any state exists in
        // data[current].
        shaders[1].setInt("is_init", if (frameCount == 0) 1 else 0)

        fbo.bind()
        fbo.attachTexture(0, data[next], true)
        if (DebugFlags.enabled) {
            fbo.markDebug("InteractiveRipple.update() liquid")
        }
        // The input on unit 0 always differs from the attached target because the parity of
        // current and next differs.
        data[current].bind(0)
        pool.draw(Rect2(-1f, -1f, 2f, 2f), Rect2(0f, 0f, 1f, 1f))
        fbo.unbind()

        // compute next normals data
        shaders[2].begin()
        shaders[2].setFloat2Array("resolution", floatArrayOf(textureSize.toFloat(), textureSize.toFloat()), 1)

        fbo.bind()
        fbo.attachTexture(0, data[2], true)
        if (DebugFlags.enabled) {
            fbo.markDebug("InteractiveRipple.update() normals")
        }
        // The normals pass reads the state just written by the liquid pass, so it must run after
        // that pass.
        data[next].bind(1)
        pool.draw(Rect2(-1f, -1f, 2f, 2f), Rect2(0f, 0f, 1f, 1f))
        fbo.unbind()

        data[2].markMipmapsDirty()
        // Incrementing flips the parity, so the next step swaps the roles of data[0] and data[1].
        frameCount++
    }
}
