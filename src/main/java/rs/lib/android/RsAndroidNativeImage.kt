package rs.lib.android

import nativeapi.NativeImage

/**
 * Image functions of librslibMp; none is called through the facade yet.
 */
object RsAndroidNativeImage : NativeImage
