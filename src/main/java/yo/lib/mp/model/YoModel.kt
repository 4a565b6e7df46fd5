package yo.lib.mp.model

import rs.core.task.CompositeTask
import yo.core.options.Options

/**
 * The program's model: its options and the parts of the model built on them. loadTask loads what
 * the model needs before the program uses it.
 */
object YoModel {
    @JvmStatic
    val options: Options = Options()

    /** Loads the model: the options first. */
    @JvmStatic
    val loadTask: CompositeTask by lazy {
        val task = CompositeTask()
        options.loadTask?.let { task.add(it) }
        task
    }
}
