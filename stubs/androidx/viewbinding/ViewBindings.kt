/*
 * Stand-in for androidx.viewbinding's ViewBindings (the data binding runtime), which the registries
 * reached here do not serve: finds a view by id below a root, as generated view bindings do.
 */
package androidx.viewbinding

import android.view.View
import android.view.ViewGroup

object ViewBindings {
    /** The first view with [id] among [rootView]'s descendants, depth first; null when none has it. */
    @JvmStatic
    fun <T : View> findChildViewById(rootView: View, id: Int): T? {
        if (rootView !is ViewGroup) return null
        for (i in 0 until rootView.childCount) {
            rootView.getChildAt(i).findViewById<T>(id)?.let { return it }
        }
        return null
    }
}
