package thread

import android.os.Looper

/** Throws unless called on the main (UI) thread. */
fun checkUiThread() {
    check(Looper.myLooper() == Looper.getMainLooper()) { "not the UI thread" }
}

/** Throws when called on the main (UI) thread. */
fun checkBackgroundThread() {
    check(Looper.myLooper() != Looper.getMainLooper()) { "on the UI thread" }
}
