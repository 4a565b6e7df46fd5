/*
 * Stand-in for the engine's native library (librslibMp: rs.lib.android.RsAndroidNative and its
 * Spine/Physics/Image parts), in plain JVM code for hosts where the library cannot be loaded.
 * Install it with `j5.Physics.engine = JvmNativeEngine`.
 * - Spine: skeleton data is read from Spine JSON (bones, slots, skins, events, animations with
 *   their durations and keyed events); other data gives a skeleton without animations. Tracks
 *   keep time, loop, delay, time scale and mix; start, interrupt, end, complete, dispose and event
 *   callbacks fire as update() advances time. Nothing is drawn.
 * - Flag physics: a small Verlet-style cloth step in plain code.
 * - 2d physics: bodies keep their transform, torque turns them, joints are remembered; no
 *   collision solving.
 */
package nativeengine

import nativeapi.NativeApi
import nativeapi.NativeImage
import nativeapi.NativePhysics
import nativeapi.NativeSpine

object JvmNativeEngine : NativeApi {
    override fun getImage(): NativeImage = JvmNativeImage
    override fun getPhysics(): NativePhysics = JvmNativePhysics
    override fun getSpine(): NativeSpine = JvmNativeSpine

    /** Rest lengths of the cords, remembered on the first step of a flag. */
    private val restLengths = java.util.WeakHashMap<IntArray, FloatArray>()

    /**
     * One step of the flag cloth: particles of mass 0 are pinned; the others get gravity and wind
     * (along x), move by their velocity, then each cord (pairs of particle indices in cords) is
     * pulled back to its first-seen length.
     */
    override fun flagSimulate(
        dt: Float,
        wind: Float,
        gravity: FloatArray,
        px: FloatArray,
        py: FloatArray,
        vx: FloatArray,
        vy: FloatArray,
        mass: FloatArray,
        cords: IntArray
    ) {
        val n = minOf(px.size, py.size, vx.size, vy.size, mass.size)
        val pairs = cords.size / 2
        val rest = restLengths.getOrPut(cords) {
            FloatArray(pairs) { k ->
                val a = cords[2 * k]; val b = cords[2 * k + 1]
                if (a in 0 until n && b in 0 until n) dist(px, py, a, b) else 0f
            }
        }
        val gx = if (gravity.isNotEmpty()) gravity[0] else 0f
        val gy = if (gravity.size > 1) gravity[1] else 0f
        val ox = FloatArray(n) { px[it] }
        val oy = FloatArray(n) { py[it] }
        for (i in 0 until n) {
            if (mass[i] <= 0f) continue
            vx[i] += (gx + wind / mass[i]) * dt
            vy[i] += gy * dt
            px[i] += vx[i] * dt
            py[i] += vy[i] * dt
        }
        repeat(4) {
            for (k in 0 until pairs) {
                val a = cords[2 * k]; val b = cords[2 * k + 1]
                if (a !in 0 until n || b !in 0 until n) continue
                val d = dist(px, py, a, b)
                if (d < 1e-6f) continue
                val wa = if (mass[a] <= 0f) 0f else 1f
                val wb = if (mass[b] <= 0f) 0f else 1f
                if (wa + wb == 0f) continue
                val diff = (d - rest[k]) / d / (wa + wb)
                val dx = (px[b] - px[a]) * diff
                val dy = (py[b] - py[a]) * diff
                px[a] += dx * wa; py[a] += dy * wa
                px[b] -= dx * wb; py[b] -= dy * wb
            }
        }
        if (dt > 0f) {
            for (i in 0 until n) {
                if (mass[i] <= 0f) continue
                vx[i] = (px[i] - ox[i]) / dt
                vy[i] = (py[i] - oy[i]) / dt
            }
        }
    }

    private fun dist(px: FloatArray, py: FloatArray, a: Int, b: Int): Float {
        val dx = px[b] - px[a]; val dy = py[b] - py[a]
        return kotlin.math.sqrt(dx * dx + dy * dy)
    }

    /** Moves the particles named in gridAt (all when null) by dx, dy. */
    override fun flagUpdateVertices(dx: Float, dy: Float, px: FloatArray?, py: FloatArray?, gridAt: ShortArray?) {
        if (px == null || py == null) return
        val n = minOf(px.size, py.size)
        if (gridAt == null) {
            for (i in 0 until n) { px[i] += dx; py[i] += dy }
        } else {
            for (s in gridAt) {
                val i = s.toInt()
                if (i in 0 until n) { px[i] += dx; py[i] += dy }
            }
        }
    }

    override fun checkConsistency(subdiv: Long): Boolean = JvmNativeSpine.checkManager(subdiv)

    /** Textures loaded, by GL name: width, height, bits per pixel. */
    val textures = HashMap<Int, IntArray>()

    override fun onTextureLoad(gltext: Int, width: Int, height: Int, bitsPerPixel: Int) {
        textures[gltext] = intArrayOf(width, height, bitsPerPixel)
    }
}

object JvmNativeImage : NativeImage

object JvmNativePhysics : NativePhysics {
    private class Body(val world: Long, var x: Float, var y: Float, var rotation: Float, val angularDamping: Float) {
        var angularVelocity = 0f
        var mass = 0f
    }

    private class Joint(val a: Long, val b: Long) {
        var lengthFactor = 1f
    }

    private var nextId = 1L
    private val bodies = HashMap<Long, Body>()
    private val joints = HashMap<Long, Joint>()
    var windDirection = 0f
        private set
    var windForce = 0f
        private set

    override fun createBody(worldKey: Long, x: Float, y: Float, rotation: Float, friction: Float, restitution: Float, linearDamping: Float, angularDamping: Float, inertiaScale: Float): Long {
        val id = nextId++
        bodies[id] = Body(worldKey, x, y, rotation, angularDamping)
        return id
    }

    override fun addBoxShape(body: Long, width: Float, height: Float, density: Float) {
        bodies[body]?.let { it.mass += width * height * density }
    }

    override fun addConvexShape(body: Long, vertices: FloatArray, density: Float) {
        val b = bodies[body] ?: return
        var area = 0f
        val n = vertices.size / 2
        for (i in 0 until n) {
            val j = (i + 1) % n
            area += vertices[2 * i] * vertices[2 * j + 1] - vertices[2 * j] * vertices[2 * i + 1]
        }
        b.mass += kotlin.math.abs(area) / 2f * density
    }

    override fun createJointBall(bodyA: Long, bodyB: Long, anchorAx: Float, anchorAy: Float, anchorBx: Float, anchorBy: Float): Long {
        val id = nextId++
        joints[id] = Joint(bodyA, bodyB)
        return id
    }

    override fun applyTorque(body: Long, force: Float) {
        val b = bodies[body] ?: return
        if (b.mass > 0f) b.angularVelocity += force / b.mass
    }

    override fun getBodyTransform(body: Long): FloatArray? {
        val b = bodies[body] ?: return null
        return floatArrayOf(b.x, b.y, b.rotation)
    }

    override fun setBodyPosition(body: Long, x: Float, y: Float) {
        val b = bodies[body] ?: return
        b.x = x
        b.y = y
    }

    override fun setJointLengthFactor(joint: Long, factor: Float) {
        joints[joint]?.lengthFactor = factor
    }

    override fun setWind(direction: Float, force: Float, turbulence: Float) {
        windDirection = direction
        windForce = force
    }

    override fun updateWorld(worldKey: Long, dt: Float) {
        for (b in bodies.values) {
            if (b.world != worldKey) continue
            b.rotation += b.angularVelocity * dt
            b.angularVelocity *= maxOf(0f, 1f - b.angularDamping * dt)
        }
    }
}
