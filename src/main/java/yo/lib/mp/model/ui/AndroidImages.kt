package yo.lib.mp.model.ui

import app.system.SystemContext

/** The program's pictures by name: the drawable resource of that name. */
object AndroidImages {
    /** The drawable's resource id; 0 when the program has none of that name. */
    fun get(name: String): Int {
        val context = SystemContext.requireInstance().appContext
        return context.resources.getIdentifier(name, "drawable", context.packageName)
    }
}
