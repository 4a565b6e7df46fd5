package prefhost

import android.os.Bundle
import androidx.fragment.app.Fragment
import app.host.TaskHostActivity
import host.HostApp

/**
 * A settings screen: waits for the host load (HostApp.hostReadiness, which loads the options it
 * edits), then shows the preference fragment that createFragment gives, filling the window's content.
 */
abstract class PreferenceHostActivity : TaskHostActivity(HostApp.hostReadiness, android.R.id.content) {
    /** Subclasses call this first; the base screen needs no setup of its own beyond its fragment. */
    override fun initHost(state: Bundle?) {
        doCreate(state)
    }

    /** The screen's own setup, once the host is ready. */
    protected open fun doCreate(savedInstanceState: Bundle?) {
    }

    /** The shown fragment, null before the host is ready. */
    @get:JvmName("currentFragmentOrNull")
    val currentFragment: Fragment?
        get() = getCurrentFragment()

    fun hasFragment(): Boolean = getCurrentFragment() != null
}
