package rs.lib.android

/** The spine part of the engine's native library. */
object RsAndroidNativeSpine
