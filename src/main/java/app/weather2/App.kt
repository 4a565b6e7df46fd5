package app.weather2

import app.preload.AppWindow

/** The window the slideshow runs in, as its scripts reach it (App.window()); the slideshow controller sets it. */
object App {
    private var window: AppWindow? = null

    fun setWindow(value: AppWindow) {
        window = value
    }

    fun window(): AppWindow = checkNotNull(window) { "no slideshow window" }
}
