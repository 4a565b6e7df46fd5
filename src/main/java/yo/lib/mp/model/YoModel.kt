package yo.lib.mp.model

import app.location.LocationManager
import rs.core.task.CompositeTask
import yo.core.options.Options

/**
 * The program's model: its options and the parts of the model built on them. loadTask loads what
 * the model needs before the program uses it.
 */
object YoModel {
    @JvmStatic
    val options: Options = Options()

    /** The user's locations: home and selected. */
    @JvmStatic
    val locationManager: LocationManager by lazy { LocationManager() }

    /** Loads the model: the options, and the home location's info (cache, database, server). */
    @JvmStatic
    val loadTask: CompositeTask by lazy {
        val task = CompositeTask()
        // One after the other: the home location's server address comes from the options.
        options.loadTask?.let { task.add(it, false, "successive") }
        locationManager.createHomeLoadTask()?.let { task.add(it, false, "successive") }
        task
    }
}
