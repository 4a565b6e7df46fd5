/*
 * One private instance, handed out by getInstance, answers thread questions for any caller.
 */
package threads

import android.os.Looper

/** Which thread the caller runs on. */
class ThreadController private constructor() {
    /**
     * False on threads that have no looper.
     */
    fun isMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()

    companion object {
        private val instance = ThreadController()

        fun getInstance(): ThreadController = instance
    }
}
