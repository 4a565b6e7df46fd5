package app.host

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.Fragment
import rs.core.event.Signal

/**
 * A window of another app (a chooser, a share target) opened from a fragment for a result. When
 * it closes, finishSignal is dispatched with a Result whose first value tells if it succeeded.
 * The fragment passes its onActivityResult to onActivityResult.
 */
class HostAppWindow {
    class Result(val values: Array<Any?>)

    val finishSignal = Signal<Result>()

    fun open(fragment: Fragment, intent: Intent) {
        fragment.startActivityForResult(intent, REQUEST_CODE)
    }

    /** Returns true when the result was this window's. */
    fun onActivityResult(requestCode: Int, resultCode: Int): Boolean {
        if (requestCode != REQUEST_CODE) {
            return false
        }
        val result = Result(arrayOf(resultCode == Activity.RESULT_OK))
        finishSignal.dispatch(result)
        finishSignal.removeAll()
        return true
    }

    companion object {
        const val REQUEST_CODE = 7301
    }
}
