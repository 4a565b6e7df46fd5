package icons

import yo.app.R

/** The icon shown in the app's alert dialogs. */
object Icons {
    val dialogIcon = R.drawable.ic_yowindow_circle
}
