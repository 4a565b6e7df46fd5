package host

import android.view.View

/** A window that holds a view tree; its view is null while it has none. */
fun interface ViewHost {
    fun getView(): View?
}
