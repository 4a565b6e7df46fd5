package res

import yo.app.R

/** Drawables the host checks at start to tell whether the app's resources load. */
object LibDrawables {
    val icYoWindow = R.drawable.ic_yowindow
    val weatherIcon = R.drawable.weather_icon
}
