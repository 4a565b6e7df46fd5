package linker

import android.content.Context
import java.io.File

/**
 * Loads a native library from the application's native library folder when
 * System.loadLibrary did not find it, and reports the outcome to the listener.
 */
object LibraryLoader {
    interface LoadListener {
        fun onLoaded()
        fun onFailed(t: Throwable)
    }

    fun loadLibrary(context: Context, libName: String, listener: LoadListener) {
        try {
            val dir = context.applicationInfo.nativeLibraryDir
            System.load(File(dir, System.mapLibraryName(libName)).absolutePath)
            listener.onLoaded()
        } catch (t: Throwable) {
            listener.onFailed(t)
        }
    }
}
