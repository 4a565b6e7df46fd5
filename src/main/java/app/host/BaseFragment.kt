package app.host

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import rs.core.log

/**
 * Fragment of a host activity (TaskHostActivity, BaseHostActivity). Subclasses build their view in
 * doCreateView, clean up in doDestroy and may consume the back key in doBackPressed.
 */
abstract class BaseFragment : Fragment() {
    var logTag: String = javaClass.simpleName

    protected abstract fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?

    protected open fun doDestroy() {}

    /** Returns true when the fragment consumed the back press. */
    protected open fun doBackPressed(): Boolean = false

    /** Whether the fragment is opened with a back-stack entry. */
    open fun shouldAddToBackStack(): Boolean = true

    /** Whether the host activity may keep a restored instance of this fragment. */
    open fun isReusable(): Boolean = true

    fun onBackPressed(): Boolean = doBackPressed()

    fun setTitle(title: CharSequence?) {
        activity?.title = title
    }

    @JvmName("assignLogTag")
    fun setLogTag(tag: String) {
        logTag = tag
    }

    /** Whether the fragment adds items to the options menu. */
    fun setMenuEnabled(enabled: Boolean) {
        @Suppress("DEPRECATION")
        setHasOptionsMenu(enabled)
    }

    /** Builds the options menu again. */
    fun updateMenu() {
        activity?.invalidateOptionsMenu()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (isDebug) {
            log(logTag, "onCreateView()")
        }
        return doCreateView(inflater, container, savedInstanceState)
    }

    override fun onDestroy() {
        if (isDebug) {
            log(logTag, "onDestroy()")
        }
        doDestroy()
        super.onDestroy()
    }

    companion object {
        @JvmField
        var isDebug = false
    }
}
