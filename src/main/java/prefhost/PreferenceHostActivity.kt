package prefhost

import android.os.Bundle
import app.host.TaskHostActivity
import host.HostApp

/**
 * A settings screen: waits for the host load (HostApp.hostReadiness, which loads the options it
 * edits), then shows the preference fragment that createFragment gives, filling the window's content.
 */
abstract class PreferenceHostActivity : TaskHostActivity(HostApp.hostReadiness, android.R.id.content) {
    /** Subclasses call this first; the base screen needs no setup of its own beyond its fragment. */
    override fun initHost(state: Bundle?) {
    }
}
