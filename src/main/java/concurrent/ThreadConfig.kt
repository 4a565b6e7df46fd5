package concurrent

import android.os.Looper

/** How the program's threads are set up: the Looper of the main thread. */
class ThreadConfig private constructor(val mainLooper: Looper) {
    class Builder {
        private var mainLooper: Looper = Looper.getMainLooper()

        fun build(): ThreadConfig = ThreadConfig(mainLooper)
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
