/*
 * Hosts MainFragment in a plain FrameLayout once HostApp.hostReadiness allows it, hands later
 * launch intents to that fragment, and rebroadcasts configuration changes to listeners through
 * configurationSignal.
 */
package yo.activity

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import app.host.TaskHostActivity
import app.ui2.MainFragment
import host.HostApp
import rs.core.event.Signal
import yo.app.R

/**
 * The launcher: waits for the host load (HostApp.hostReadiness), then shows MainFragment.
 */
class MainActivity : TaskHostActivity(HostApp.hostReadiness, R.id.main_content) {
    override fun onBeforeCreate(savedInstanceState: Bundle?) {
        // The container gets R.id.main_content, the same id passed to TaskHostActivity, so the
        // fragment has its view to attach to.
        val content = FrameLayout(this)
        content.id = R.id.main_content
        setContentView(content)
    }

    override fun initHost(state: Bundle?) {
    }

    override fun createFragment(state: Bundle?): Fragment = MainFragment()

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent so that later getIntent calls return it, then passes it on only if
        // the current fragment is a MainFragment; otherwise it is not forwarded.
        setIntent(intent)
        (getCurrentFragment() as? MainFragment)?.handleIntent(intent)
    }

    /** Dispatched with a ConfigurationEvent when the configuration changed (orientation, size). */
    val configurationSignal = Signal<ConfigurationEvent>()

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Listeners receive the event only after the base class has handled the change.
        configurationSignal.dispatch(ConfigurationEvent(newConfig))
    }
}
