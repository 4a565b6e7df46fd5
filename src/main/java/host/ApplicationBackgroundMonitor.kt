package host

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

/** Pauses the host when the program goes to the background (no activity started) and resumes it when it comes back. */
class ApplicationBackgroundMonitor {
    private val observer = object : DefaultLifecycleObserver {
        override fun onStart(owner: LifecycleOwner) {
            HostApp.resume()
        }

        override fun onStop(owner: LifecycleOwner) {
            HostApp.pause()
        }
    }

    fun start() {
        ProcessLifecycleOwner.get().lifecycle.addObserver(observer)
    }
}
