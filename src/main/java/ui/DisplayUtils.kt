package ui

import app.system.SystemContext

/** The display's state as settings screens read it. */
object DisplayUtils {
    /** The display's orientation (Configuration.ORIENTATION_*). */
    val orientation: Int
        get() = SystemContext.requireInstance().appContext.resources.configuration.orientation
}
