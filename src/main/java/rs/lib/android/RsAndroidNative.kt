/*
 * Exposes the native library to shared code as its NativeApi: the image, spine and physics helpers
 * are handed out as fixed singletons, while flag simulation, texture and GL buffer calls are JNI
 * functions. loadNativeLibrary must run before any external function is called. It tries the
 * system loader first and falls back to LibraryLoader, which reports a second failure through
 * LoadFailureCallback.
 */
package rs.lib.android

import android.content.Context
import linker.LibraryLoader
import nativeapi.NativeApi
import rs.core.severe

object RsAndroidNative : NativeApi {
    private val image = RsAndroidNativeImage
    private val spine = RsAndroidNativeSpine
    private val physics = RsAndroidNativePhysics

    override fun getImage(): RsAndroidNativeImage {
        return image
    }

    override fun getPhysics(): RsAndroidNativePhysics {
        return physics
    }

    override fun getSpine(): RsAndroidNativeSpine {
        return spine
    }

    /**
     * Returns true on both paths, so a failed fallback shows up only as a severe log entry.
     */
    fun loadNativeLibrary(context: Context): Boolean {
        try {
            System.loadLibrary("rslibMp")
        } catch (error: UnsatisfiedLinkError) {
            // Retry through the loader, the callback logs a second failure
            val libName = "rslibMp"
            LibraryLoader.loadLibrary(context, libName, RsAndroidNative.LoadFailureCallback(libName, error))
        }
        return true
    }


    /**
     * Keeps the first UnsatisfiedLinkError so that a failed retry logs the original link message
     * rather than the retry's Throwable.
     */
    class LoadFailureCallback(private val libName: String, private val linkError: UnsatisfiedLinkError) :
        LibraryLoader.LoadListener {

        override fun onLoaded() {
        }

        override fun onFailed(t: Throwable) {
            severe("${libName}: ${linkError.message}")
        }
    }

    override external fun flagSimulate(
        dt: Float,
        wind: Float,
        gravity: FloatArray,
        px: FloatArray,
        py: FloatArray,
        vx: FloatArray,
        vy: FloatArray,
        mass: FloatArray,
        cords: IntArray
    )

    override external fun flagUpdateVertices(
        dx: Float,
        dy: Float,
        px: FloatArray?,
        py: FloatArray?,
        gridAt: ShortArray?
    )

    override external fun checkConsistency(subdiv: Long): Boolean
    override external fun onTextureLoad(
        gltext: Int,
        width: Int,
        height: Int,
        bitsPerPixel: Int,
    )

    external fun glBufferDataF(
        target: Int,
        size: Long,
        data: FloatArray?,
        usage: Int
    )

    external fun glBufferDataS(
        target: Int,
        size: Long,
        data: ShortArray?,
        usage: Int
    )

}
