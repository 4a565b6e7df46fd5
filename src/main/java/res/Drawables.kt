package res

import yo.app.R

/** The app's icon, shown in dialogs. */
object Drawables {
    val appIcon = R.mipmap.ic_launcher
}
