package toolbarutil

import android.app.Activity
import android.view.View

/** The toolbar's up button: goes back as the back key does. */
class BackNavigationListener(private val activity: Activity) : View.OnClickListener {
    override fun onClick(v: View?) {
        @Suppress("DEPRECATION")
        activity.onBackPressed()
    }
}
