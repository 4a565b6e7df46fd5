package activities

import android.app.Activity

/** The program's activities that other parts open by role: the main (launcher) activity. */
object ActivityRegistry {
    @JvmStatic
    var mainActivityClass: Class<out Activity>? = null
}
