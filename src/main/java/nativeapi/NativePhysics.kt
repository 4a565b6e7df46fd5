package nativeapi

/**
 * 2d rigid-body physics of the native library. Bodies and joints are native ids; a world is
 * keyed by its render stage (RenderStage.timeKey).
 */
interface NativePhysics {
    fun createBody(
        worldKey: Long,
        x: Float,
        y: Float,
        rotation: Float,
        friction: Float = 0.4f,
        restitution: Float = 1f,
        linearDamping: Float = 0f,
        angularDamping: Float = 0f,
        inertiaScale: Float = 0f
    ): Long

    fun addBoxShape(body: Long, width: Float, height: Float, density: Float)
    fun addConvexShape(body: Long, vertices: FloatArray, density: Float)
    fun createJointBall(bodyA: Long, bodyB: Long, anchorAx: Float, anchorAy: Float, anchorBx: Float, anchorBy: Float): Long
    fun applyTorque(body: Long, force: Float)

    /** [x, y, rotation] of the body, null for an unknown body. */
    fun getBodyTransform(body: Long): FloatArray?
    fun setBodyPosition(body: Long, x: Float, y: Float)
    fun setJointLengthFactor(joint: Long, factor: Float)
    fun setWind(direction: Float, force: Float, turbulence: Float)

    /** Steps the world of worldKey by dt seconds. */
    fun updateWorld(worldKey: Long, dt: Float)
}
