/*
 * Binds NativePhysics to native functions reached through JNI; each call fails with
 * UnsatisfiedLinkError until the native library that holds them is loaded. Bodies and joints are
 * Long handles that creation calls return and later calls pass back.
 */
package rs.lib.android

import nativeapi.NativePhysics

/**
 * 2d physics functions of librslibMp (JNI).
 */
object RsAndroidNativePhysics : NativePhysics {
    /**
     * Returns the body handle that the shape, joint, torque, transform and position calls take.
     */
    override external fun createBody(worldKey: Long, x: Float, y: Float, rotation: Float, friction: Float, restitution: Float, linearDamping: Float, angularDamping: Float, inertiaScale: Float): Long
    override external fun addBoxShape(body: Long, width: Float, height: Float, density: Float)
    override external fun addConvexShape(body: Long, vertices: FloatArray, density: Float)
    override external fun createJointBall(bodyA: Long, bodyB: Long, anchorAx: Float, anchorAy: Float, anchorBx: Float, anchorBy: Float): Long
    override external fun applyTorque(body: Long, force: Float)
    override external fun getBodyTransform(body: Long): FloatArray?
    override external fun setBodyPosition(body: Long, x: Float, y: Float)
    override external fun setJointLengthFactor(joint: Long, factor: Float)
    /**
     * Takes no world key, unlike createBody and updateWorld.
     */
    override external fun setWind(direction: Float, force: Float, turbulence: Float)
    override external fun updateWorld(worldKey: Long, dt: Float)
}
