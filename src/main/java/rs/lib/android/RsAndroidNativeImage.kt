package rs.lib.android

/** The image part of the engine's native library. */
object RsAndroidNativeImage
