package resources

import platform.AppContext

/** The program's own resources: their id is the application's package name. */
object AppResources {
    @JvmStatic
    fun id(): String = AppContext.getContext().packageName
}
