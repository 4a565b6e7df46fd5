package j5

import nativeapi.NativeApi
import rs.lib.android.RsAndroidNative

/**
 * Entry to the engine's native library. Where librslibMp cannot be loaded (a JVM host), the
 * JVM stand-in is set here in its place.
 */
object Physics {
    var engine: NativeApi = RsAndroidNative
}
