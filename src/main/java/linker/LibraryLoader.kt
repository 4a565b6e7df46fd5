package linker

import android.content.Context

/** Loads a native library by name and reports the outcome to a listener. */
object LibraryLoader {
    interface LoadListener {
        fun onLoaded()
        fun onFailed(t: Throwable)
    }

    fun loadLibrary(context: Context, libName: String, listener: LoadListener) {
        try {
            System.loadLibrary(libName)
        } catch (t: Throwable) {
            listener.onFailed(t)
            return
        }
        listener.onLoaded()
    }
}
