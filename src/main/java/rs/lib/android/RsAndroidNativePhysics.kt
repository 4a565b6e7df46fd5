package rs.lib.android

/** The physics part of the engine's native library. */
object RsAndroidNativePhysics
