// Stand-in for the physics part of the engine's native library (rslibMp): the native code steps
// the physics world of each stage. Here each world only keeps its simulated time.
package j5

class Physics private constructor() {
    private val worlds = PhysicsWorlds()

    fun worlds(): PhysicsWorlds = worlds

    companion object {
        val instance = Physics()
    }
}

/** The physics worlds, one per stage id. */
class PhysicsWorlds {
    private val times = HashMap<Long, Float>()

    /** Advances the world of the id by dt seconds. */
    fun updateWorld(worldId: Long, dt: Float) {
        times[worldId] = (times[worldId] ?: 0f) + dt
    }
}
