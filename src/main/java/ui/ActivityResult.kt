package ui

import android.content.Intent

/** An activity's result as a view model takes it: the request, the result code and the returned intent. */
class ActivityResult(val requestCode: Int, val resultCode: Int) {
    var data: Intent? = null
}
