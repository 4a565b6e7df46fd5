/*
 * Hosts the radar screen: initHost sets the layout whose placeholder receives the fragment that
 * createFragment builds.
 */
package yo.radar

import android.os.Bundle
import androidx.fragment.app.Fragment
import app.host.TaskHostActivity
import app.radar.fragment.RadarFragment
import host.HostApp
import yo.app.R

/** The radar screen: RadarFragment, with the intent's extras (RadarFragment.createArguments) as its arguments. */
class RadarActivity : TaskHostActivity(HostApp.hostReadiness, R.id.fragment_placeholder) {
    override fun initHost(state: Bundle?) {
        setContentView(R.layout.radar_activity)
    }

    override fun createFragment(state: Bundle?): Fragment {
        val fragment = RadarFragment()
        // The intent's extras become the fragment's arguments as they stand; they are null when
        // the intent has none.
        fragment.arguments = intent.extras
        return fragment
    }
}
