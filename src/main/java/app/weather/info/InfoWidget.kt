package app.weather.info

import rs.lib.mp.pixi.DisplayObject

/**
 * One line of the weather inspector: shows an aspect of the inspector's moment model in its view.
 * The inspector sets [context] and attaches it, refreshes it when the model changes, and tells it
 * when the text colour changes (onSettingsChanged).
 */
abstract class InfoWidget {
    lateinit var context: Inspector

    abstract fun onAttach()

    abstract fun onDetach()

    abstract fun getView(): DisplayObject

    abstract fun refresh()

    open fun onSettingsChanged() {
    }
}
